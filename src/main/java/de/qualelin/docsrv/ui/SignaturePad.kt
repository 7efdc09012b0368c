/*
 * Wraps the browser's signature_pad widget for kweb pages. inputSignatureElement adds a canvas and
 * a script that creates the pad and stores it on window under a key built from the canvas id.
 * SignatureElement reaches that pad through the same key to clear it, listen for strokes and read
 * the drawing back over kweb's callback channel. The init script must have run before a
 * SignatureElement call reaches the browser.
 */
package de.qualelin.docsrv.ui

import com.google.gson.JsonElement
import kotlin.random.Random
import kweb.Element
import kweb.ElementCreator
import kweb.util.gson
import kweb.canvas as kwebCanvas

/** A drawing pad in the browser (npm signature_pad). */
class SignatureElement(private val canvas: Element) {
    /**
     * This JavaScript expression names the pad object and matches the key the init script writes;
     * for a canvas with id K12 it is window['pad_K12'].
     */
    private val pad = "window['pad_${canvas.id}']"

    fun clear() = canvas.execute("$pad.clear();")

    /** [handler] runs each time the user lifts the pen. */
    fun onEndDraw(handler: () -> Unit) {
        // The random id pairs this server callback with its JavaScript listener; callbackWs with
        // that id runs the handler.
        val callbackId = Random.nextInt()
        // Each call adds another endStroke listener with its own id, so calling this twice runs
        // both handlers on every stroke.
        canvas.browser.executeWithCallback("$pad.addEventListener('endStroke', function() { callbackWs($callbackId, null); });", callbackId) { handler() }
    }

    /** Hands the drawing as a PNG data URL to [handler]. */
    fun fetchContent(handler: (UploadedFile) -> Unit) {
        val callbackId = Random.nextInt()
        // The browser sends back an object shaped like UploadedFile, with a fixed file name and
        // the PNG data URL as base64Content.
        canvas.browser.executeWithCallback("callbackWs($callbackId, {fileName: 'signature.png', base64Content: $pad.toDataURL('image/png')});", callbackId) {
            handler(gson.fromJson(it as JsonElement, UploadedFile::class.java))
        }
    }
}

/** A signature pad drawing in [penColor] over [backgroundImage] (an image URL or data URL), if given. */
fun ElementCreator<*>.inputSignatureElement(backgroundImage: String?, penColor: String): SignatureElement {
    // With no background image, the style part is left out.
    val background = backgroundImage?.let { "background: url('$it') center / contain no-repeat;" } ?: ""
    val canvas = element("canvas", mapOf("style" to "width: 100%; height: 200px; border: 1px solid #ccc; touch-action: none; $background"))
    // The drawing buffer is sized to the canvas's laid-out size, falling back to 500 x 200 while
    // the canvas has no width or height, so strokes line up with the CSS size.
    element("script").text(
        """(function() {
            var c = document.getElementById('${canvas.id}');
            c.width = c.offsetWidth || 500; c.height = c.offsetHeight || 200;
            window['pad_${canvas.id}'] = new SignaturePad(c, {penColor: '$penColor'});
        })();"""
    )
    return SignatureElement(canvas)
}

/** An A4-shaped canvas (594 x 840) for placing an image on a page. */
fun ElementCreator<*>.canvas(): Element = kwebCanvas(594, 840)
