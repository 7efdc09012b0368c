/*
 * Emits a canvas plus two scripts: an inline one that defines a global displayCanvas(), and one
 * that loads the Canvas0815 library and runs displayCanvas() from its onload. The inline script is
 * written first so the function exists by the time the library has loaded. displayCanvas() sizes
 * the canvas from its parent and passes the document image, the signature image as a data URL, the
 * footer text and the role as header text, each run through escapeJs. The library script element
 * is returned.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getBase64AsDataUrl

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.canvas

class SignCanvasScriptBlock(
    private val documentImg: String,
    private val signImg: String,
    private val footerText: String,
    private val role: String?
) : Function1<ElementCreator<DivElement>, Element> {
    override fun invoke(parent: ElementCreator<DivElement>): Element {
        // 594 by 840 keeps the A4 ratio for the initial drawing size, while the style stretches
        // the element to fill its container.
        val a4canvas =
                parent.canvas(width = 594, height = 840).setAttributeRaw(
                        "style",
                        "border: 1px solid black; width: 100%; height: 100%; display: block;"
                )

        // The canvas id is baked in at render time. Height follows width at 840/594, so a
        // 297-pixel-wide parent gives a 420-pixel-tall canvas; a null role becomes an empty
        // header.
        parent.element("script")
                .text(
                        """
                function displayCanvas() {
                        var c = document.getElementById('${a4canvas.id}');
                        if (c) {
                            var parent = c.parentElement;
                            if (parent) {
                                var w = parent.offsetWidth;
                                var h = Math.round(w * 840 / 594);
                                c.width = w;
                                c.height = h;
                            }
                        }
                        window.canvas0815 = new Canvas0815({
                            'canvasElementId': '${a4canvas.id}',
                            'backgroundImageSrc': '${escapeJs(documentImg)}',
                            'qrCodeImageSrc': '${escapeJs(getBase64AsDataUrl(signImg))}',
                            'debug': false,
                            'maxStartSizeX': 180,
                            'maxStartSizeY': 100,
                            'attachListenersToCanvas': true,
                            'footerText': '${escapeJs(footerText)}',
                            'headerText': '${escapeJs(role ?: "")}'
                        });
                }
                """.trimIndent()
                )

        // Loads the canvas library and calls displayCanvas() once it is available
        return parent.element("script", mapOf("src" to "/ressources/canvas0815.js", "onload" to "displayCanvas()"))
    }

    private fun escapeJs(value: String): String {
        val sb = StringBuilder(value.length)
        for (ch in value) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '<', '>', '&', '\u2028', '\u2029' -> sb.append(String.format("\\u%04x", ch.code))
                else -> if (ch < ' ') sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
            }
        }
        return sb.toString()
    }
}
