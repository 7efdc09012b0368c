/*
 * Builds the sketch view: a canvas, an inline script defining a global displayCanvas(), and a
 * Canvas0815 library script whose onload runs it. Unlike the signing variant it passes no header
 * or footer text, creates the canvas through the project's canvas() helper without a size, and
 * half a second after setup asks the library to fit the signature frame. Every interpolated value
 * goes through escapeJs, and the library script element is returned.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getBase64AsDataUrl
import de.qualelin.docsrv.ui.canvas

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator

class SketchCanvasScriptBlock(private val documentImg: String, private val signImg: String) :
        Function1<ElementCreator<DivElement>, Element> {
    override fun invoke(parent: ElementCreator<DivElement>): Element {
        // No width or height are passed here; displayCanvas() sets the drawing size from the
        // parent's width.
        val a4canvas =
                parent.canvas().setAttributeRaw(
                        "style",
                        "border: 1px solid black; width: 100%; height: 100%; display: block;"
                )

        // The height keeps the 840/594 ratio, so a 594-pixel-wide parent gives 840 pixels. The
        // delayed call runs only if window.canvas0815 exists and its adjustSignatureBoundingBox is
        // a function; otherwise nothing happens and no error is thrown.
        parent.element("script")
                .text(
                        """
                function displayCanvas() {
                    var c = document.getElementById('${a4canvas.id}');
                    if (c) {
                        // Setze Canvas-Größe auf exaktes A4-Verhältnis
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
                      'attachListenersToCanvas': true
                    });
                    // Passe den Rahmen nach dem Zeichnen an die Unterschrift an
                    setTimeout(function() {
                        if(window.canvas0815 && typeof window.canvas0815.adjustSignatureBoundingBox === 'function') {
                            window.canvas0815.adjustSignatureBoundingBox();
                        }
                    }, 500);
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
