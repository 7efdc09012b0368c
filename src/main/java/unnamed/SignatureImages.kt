/*
 * Lays a signature PNG over a background PNG, both base64, and returns the result as base64 PNG.
 */
package unnamed

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Draws the signature (base64 PNG) over the background image scaled to its size; without a background the signature stays as it is. */
fun mergeSignatureWithBackgroundImage(background: String?, signature: String): String {
    if (background == null) return signature
    val decoder = Base64.getDecoder()
    val sig = ImageIO.read(decoder.decode(signature).inputStream())
    // The result takes the signature's size; the background is stretched to it, and ARGB keeps
    // transparency where neither image draws.
    val merged = BufferedImage(sig.width, sig.height, BufferedImage.TYPE_INT_ARGB)
    val g = merged.createGraphics()
    g.drawImage(ImageIO.read(decoder.decode(background).inputStream()), 0, 0, sig.width, sig.height, null)
    // Drawn after the background, so the signature's visible pixels lie on top.
    g.drawImage(sig, 0, 0, null)
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(merged, "png", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}
