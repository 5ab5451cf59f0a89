package com.dalvania.core.bill

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** .xlsx（zip 包）第一张工作表 → 行列表；每格按引用里的列号放，数字保持存储时的文本。 */
object XlsxReader {
    fun read(bytes: ByteArray): List<List<String>> {
        val parts = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { parts[it.name] = zip.readBytes() }
        }
        val shared = parts["xl/sharedStrings.xml"]?.let { xml ->
            elements(xml, "si").map { si -> elements(si, "t").joinToString("") { it.textContent } }
        }.orEmpty()
        val sheet = parts["xl/worksheets/sheet1.xml"]
            ?: parts.keys.filter { it.startsWith("xl/worksheets/sheet") }.minOrNull()?.let(parts::get)
            ?: error("没有工作表")
        return elements(sheet, "row").map { row ->
            val cells = mutableListOf<String>()
            elements(row, "c").forEach { c ->
                val ref = c.getAttribute("r")
                val col = if (ref.isEmpty()) cells.size
                else ref.takeWhile { it.isLetter() }.fold(0) { n, ch -> n * 26 + (ch.uppercaseChar() - 'A' + 1) } - 1
                val value = elements(c, "v").firstOrNull()?.textContent.orEmpty()
                val text = when (c.getAttribute("t")) {
                    "s" -> shared.getOrElse(value.trim().toIntOrNull() ?: -1) { "" }
                    "inlineStr" -> elements(c, "t").joinToString("") { it.textContent }
                    else -> value
                }
                while (cells.size < col) cells += ""
                if (col < cells.size) cells[col] = text else cells += text
            }
            cells
        }
    }

    private fun elements(xml: ByteArray, tag: String): List<Element> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        return elements(factory.newDocumentBuilder().parse(ByteArrayInputStream(xml)).documentElement, tag)
    }

    private fun elements(parent: Element, tag: String): List<Element> {
        val nodes = parent.getElementsByTagNameNS("*", tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }
}
