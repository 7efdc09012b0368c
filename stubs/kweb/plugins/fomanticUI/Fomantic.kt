// STAND-IN for the kweb UI framework: Fomantic UI class chains such as `fomantic.ui.primary.button`,
// used as an element's attributes ({"class": "ui primary button"}).
package kweb.plugins.fomanticUI

/**
 * Offers only the class names listed below, far fewer than kweb's own fomantic chain.
 */
class FomanticUIClasses(private val names: List<String> = emptyList()) :
    Map<String, Any?> by mapOf("class" to names.joinToString(" ")) {
    fun with(name: String) = FomanticUIClasses(names + name)

    val action get() = with("action")
    val active get() = with("active")
    val basic get() = with("basic")
    val button get() = with("button")
    val column get() = with("column")
    val container get() = with("container")
    val divider get() = with("divider")
    val eleven get() = with("eleven")
    val field get() = with("field")
    val fields get() = with("fields")
    val five get() = with("five")
    val form get() = with("form")
    val grey get() = with("grey")
    val grid get() = with("grid")
    val header get() = with("header")
    val horizontal get() = with("horizontal")
    val icon get() = with("icon")
    val inline get() = with("inline")
    val input get() = with("input")
    val item get() = with("item")
    val loader get() = with("loader")
    val main get() = with("main")
    val menu get() = with("menu")
    val negative get() = with("negative")
    val primary get() = with("primary")
    val red get() = with("red")
    val row get() = with("row")
    val sixteen get() = with("sixteen")
    val stackable get() = with("stackable")
    val tabular get() = with("tabular")
    val text get() = with("text")
    val tiny get() = with("tiny")
    val trash get() = with("trash")
    val two get() = with("two")
    val ui get() = with("ui")
    val wide get() = with("wide")
}

val fomantic: FomanticUIClasses get() = FomanticUIClasses()
