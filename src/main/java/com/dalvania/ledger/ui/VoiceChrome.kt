/*
 * Provides three Compose pieces for voice bookkeeping: a press-and-hold microphone button, a
 * banner shown while listening, and a settings card for the speech-service keys. The button only
 * reports press and release through its callbacks, and the banner only displays the title and
 * partial text it is given, so whatever drives listening lives outside these functions. The
 * settings card copies the saved keys into local editable state once, then hands the typed values
 * to the view model to save or test. The caller supplies the test progress and result message.
 */
package com.dalvania.ledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Draws an 84dp circle that is red while listening and green otherwise. rememberUpdatedState lets
 * the gesture loop, keyed on Unit so recomposition never restarts it, always call the newest
 * onDown and onUp.
 */
@Composable
fun MicButton(listening: Boolean, onDown: () -> Unit, onUp: () -> Unit) {
    // 按住说话：手指按下时调用 onDown，松开时调用 onUp。
    val latestDown = rememberUpdatedState(onDown)
    val latestUp = rememberUpdatedState(onUp)
    Box(
        modifier = Modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(if (listening) LedgerPalette.red else LedgerPalette.green)
            .pointerInput(Unit) {
                // Each gesture makes exactly one onDown call followed by one onUp call, so callers
                // can treat them as strictly paired start and stop events.
                awaitEachGesture {
                    awaitFirstDown()
                    latestDown.value()
                    // 等手指抬起（或手势被取消）再触发松开。
                    waitForUpOrCancellation()
                    // The result of waitForUpOrCancellation is ignored, so onUp fires both on a
                    // normal lift and on a cancelled gesture. A cancelled press still ends
                    // listening.
                    latestUp.value()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The label follows listening, not the finger, so it only changes once the caller updates
        // that flag.
        Text(
            text = if (listening) "松开" else "按住\n说话",
            color = Color.White,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun VoiceBanner(title: String, partial: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LedgerPalette.ink),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Medium)
            // ifBlank shows the example prompt both for an empty partial and for one that is only
            // whitespace.
            Text(
                text = partial.ifBlank { "请说，比如：昨天午饭花了三十五" },
                color = Color.White.copy(alpha = .9f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "这句话会发给讯飞转成文字。账单本身仍只存在这台手机上。",
                color = Color.White.copy(alpha = .7f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Emits the title Text and the Card as siblings, not wrapped in a container, so the caller's
 * layout decides how they stack.
 */
@Composable
fun SpeechSettingsCard(
    model: LedgerViewModel,
    testing: Boolean,
    testMessage: String?,
) {
    // 先把已保存的三个密钥回填进来；没有保存的就填空白。
    var appId by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    var apiSecret by remember { mutableStateOf("") }
    // Keyed on Unit, this load runs once when the card enters composition. It overwrites all three
    // fields when it finishes, so text typed before then is replaced. A null result clears every
    // field.
    LaunchedEffect(Unit) {
        val saved = model.loadSpeechKeys()
        appId = saved?.appId ?: ""
        apiKey = saved?.apiKey ?: ""
        apiSecret = saved?.apiSecret ?: ""
    }
    Text("语音记账", style = MaterialTheme.typography.titleLarge)
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LedgerPalette.card),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("用讯飞把普通话说成一笔账", fontWeight = FontWeight.Medium)
            Text(
                text = "只有按住「说话」时才会录音，并且只把这段录音发给讯飞做语音听写。账单、商户和金额不会上传。密钥保存在本机，不会写进安装包。",
                modifier = Modifier.padding(top = 8.dp),
                color = LedgerPalette.inkSoft,
            )
            Text(
                text = "怎么拿到三个密钥：打开讯飞开放平台 xfyun.cn 并登录。进入控制台，创建一个应用。在应用里找到「语音听写（流式版）」并开通。再打开应用详情，复制 APPID、APIKey、APISecret，填到下面。手机时间要准，否则讯飞会拒绝。",
                modifier = Modifier.padding(top = 8.dp),
                color = LedgerPalette.inkSoft,
            )
            OutlinedTextField(
                value = appId, onValueChange = { appId = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("APPID") },
                singleLine = true,
            )
            OutlinedTextField(
                value = apiKey, onValueChange = { apiKey = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("APIKey") },
                singleLine = true,
            )
            // Only the secret is masked. APPID and APIKey are shown as typed.
            OutlinedTextField(
                value = apiSecret, onValueChange = { apiSecret = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("APISecret") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // Saves the field contents exactly as they are, with no trimming or empty check in
            // this function.
            Button(
                onClick = { model.saveSpeechKeys(appId, apiKey, apiSecret) },
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text("保存")
            }
            // Tests the currently typed values, which may differ from the saved ones. The button
            // is disabled while testing is true, so a second test cannot start from here until the
            // caller clears that flag.
            OutlinedButton(
                onClick = { model.testSpeechKeys(appId, apiKey, apiSecret) },
                modifier = Modifier.padding(top = 8.dp),
                enabled = !testing,
            ) {
                Text(if (testing) "正在连接讯飞…" else "测试连接")
            }
            // The message is hidden when it is null or blank. The isNullOrBlank check also
            // smart-casts testMessage to non-null for the Text below.
            if (!testMessage.isNullOrBlank()) {
                Text(testMessage, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
