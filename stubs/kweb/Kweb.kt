// STAND-IN for the kweb UI framework (not served by any registry), written from DocServer's calls:
// pages are built on the server as an element tree, served over HTTP by Ktor, and every later change
// (new elements, text, attributes, input values, scripts) is pushed to the real browser over a
// websocket; clicks, input values and callbackWs(...) answers come back the same way. Because the
// tree stays on the server, tests can read a page and fire its events without a browser.
package kweb

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.http.ContentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kweb.html.events.MouseEvent
import kweb.state.KVar
import kweb.state.render
import kweb.util.gson
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val logger: Logger = LoggerFactory.getLogger("kweb")

private val idCounter = AtomicLong()

open class Element(val browser: WebBrowser, val tag: String, id: String = "K" + idCounter.incrementAndGet()) {
    var id: String = id
        internal set
    val attributes: MutableMap<String, String> = ConcurrentHashMap()
    val children: MutableList<Element> = CopyOnWriteArrayList()
    var ownText: String? = null
        private set
    internal var parent: Element? = null
    internal var sent = false
    internal val handlers = ConcurrentHashMap<String, (JsonElement?) -> Unit>()
    private val cleanups = CopyOnWriteArrayList<() -> Unit>()

    fun setAttributeRaw(name: String, value: Any?): Element {
        if (value == null) attributes.remove(name) else attributes[name] = value.toString()
        if (sent) browser.send(op("attr", "n" to name, "v" to value?.toString()))
        return this
    }

    fun classes(vararg names: String): Element =
        setAttributeRaw("class", (listOfNotNull(attributes["class"]) + names).joinToString(" ").trim())

    fun removeClasses(vararg names: String): Element =
        setAttributeRaw("class", attributes["class"]?.split(" ")?.filter { it !in names }?.joinToString(" "))

    fun text(value: String): Element {
        removeChildren()
        ownText = value
        if (sent) browser.send(op("txt", "v" to value))
        return this
    }

    fun execute(js: String) = browser.execute(js)

    val on: OnReceiver get() = OnReceiver(this)

    /** Removes all children, running the cleanups registered below this element. */
    fun clear() {
        removeChildren()
        ownText = null
        if (sent) browser.send(op("clr"))
    }

    private fun removeChildren() {
        runCleanups()
        children.forEach { it.parent = null }
        children.clear()
    }

    internal fun onCleanup(f: () -> Unit) { cleanups += f }

    private fun runCleanups() {
        children.forEach { it.runCleanups() }
        cleanups.forEach { it() }
        cleanups.clear()
    }

    internal fun on(event: String, handler: (JsonElement?) -> Unit) {
        handlers[event] = handler
        setAttributeRaw("data-on-$event", "1")
    }

    internal fun op(kind: String, vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf("o" to kind, "i" to id, *fields)

    /** This element and everything below it, depth first. */
    fun descendants(): Sequence<Element> = sequenceOf(this) + children.asSequence().flatMap { it.descendants() }

    /** The text of this element and its children, as the browser would show it. */
    val textContent: String get() = ownText ?: children.joinToString("") { it.textContent }

    open fun html(): String = buildString {
        append('<').append(tag).append(" id=\"").append(id).append('"')
        attributes.forEach { (k, v) -> append(' ').append(k).append("=\"").append(escape(v)).append('"') }
        append('>')
        if (tag in voidTags) return@buildString
        if (tag == "script") append(ownText ?: "") else append(escape(ownText ?: ""))
        children.forEach { append(it.html()) }
        append("</").append(tag).append('>')
    }

    companion object {
        private val voidTags = setOf("input", "img", "br", "hr", "meta", "link")
        fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}

class TextNode(browser: WebBrowser, value: String) : Element(browser, "#text") {
    init { text(value) }
    override fun html() = escape(ownText ?: "")
}

class DivElement(browser: WebBrowser) : Element(browser, "div")
class ButtonElement(browser: WebBrowser) : Element(browser, "button")
class PElement(browser: WebBrowser) : Element(browser, "p")
class TrElement(browser: WebBrowser) : Element(browser, "tr")
class IElement(browser: WebBrowser) : Element(browser, "i")
class BodyElement(browser: WebBrowser) : Element(browser, "body", "K_body")

enum class InputType { text, hidden, number, password, file, checkbox }

/** An input, select or textarea whose value follows a KVar both ways. */
class InputElement(browser: WebBrowser, tag: String = "input") : Element(browser, tag) {
    private var bound: KVar<String>? = null

    var value: KVar<String>
        get() = bound!!
        set(kvar) {
            bound = kvar
            show(kvar.value)
            kvar.addListener { _, new -> if (browser.inputFromClient != id) show(new) }
            on("input") { kvar.value = it?.asString ?: "" }
        }

    private fun show(v: String) {
        if (tag == "textarea") { if (!sent) text(v) } else attributes["value"] = v
        if (attributes["type"] == "checkbox") { if (v == "true") attributes["checked"] = "" else attributes.remove("checked") }
        if (sent) browser.send(op("val", "v" to v))
    }
}

class ElementCreator<out E : Element>(val parent: E) {
    val browser: WebBrowser get() = parent.browser

    fun <T : Element> add(element: T, attributes: Map<String, Any?> = emptyMap()): T {
        attributes.forEach { (k, v) -> if (k == "id" && v != null) element.id = v.toString() else if (v != null) element.attributes[k] = v.toString() }
        browser.added(parent, element)
        return element
    }

    fun element(tag: String, attributes: Map<String, Any?> = emptyMap()): Element = add(Element(browser, tag), attributes)

    fun text(value: String) = add(TextNode(browser, value))

    fun onCleanup(f: () -> Unit) = parent.onCleanup(f)

    /** `someKVal.render { ... }` inside a builder: same as [kweb.state.render]. */
    fun <T> kweb.state.KVal<T>.render(block: ElementCreator<Element>.(T) -> Unit) =
        this@ElementCreator.render(this, block)
}

fun <E : Element, R> E.new(receiver: ElementCreator<E>.() -> R): R = ElementCreator(this).receiver()

/** DocServer only appends (insertBefore = null). */
@Suppress("UNUSED_PARAMETER")
fun <E : Element, R> E.new(insertBefore: String?, receiver: ElementCreator<E>.() -> R): R = new(receiver)

class OnReceiver(private val element: Element) {
    fun click(handler: (MouseEvent) -> Unit): Element {
        // The handler always gets a new MouseEvent built with no arguments, whatever was clicked,
        // because the page sends no event data; kweb instead fills the MouseEvent from the
        // browser's click.
        element.on("click") { handler(MouseEvent()) }
        return element
    }
}

private fun <E : Element> ElementCreator<*>.build(element: E, attributes: Map<String, Any?>, init: (E.() -> Unit)?): E =
    add(element, attributes).also { init?.invoke(it) }

fun ElementCreator<*>.div(attributes: Map<String, Any?> = emptyMap(), init: (DivElement.() -> Unit)? = null) = build(DivElement(browser), attributes, init)
fun ElementCreator<*>.span(attributes: Map<String, Any?> = emptyMap()) = element("span", attributes)
fun ElementCreator<*>.p(attributes: Map<String, Any?> = emptyMap()) = build(PElement(browser), attributes, null)
fun ElementCreator<*>.label(attributes: Map<String, Any?> = emptyMap()) = element("label", attributes)
fun ElementCreator<*>.h4(attributes: Map<String, Any?> = emptyMap()) = element("h4", attributes)
fun ElementCreator<*>.i(attributes: Map<String, Any?> = emptyMap()) = build(IElement(browser), attributes, null)
fun ElementCreator<*>.button(attributes: Map<String, Any?> = emptyMap()) = build(ButtonElement(browser), attributes, null)
fun ElementCreator<*>.tr(attributes: Map<String, Any?> = emptyMap()) = build(TrElement(browser), attributes, null)
fun ElementCreator<*>.td(attributes: Map<String, Any?> = emptyMap()) = element("td", attributes)
fun ElementCreator<*>.canvas(width: Int, height: Int) = element("canvas", mapOf("width" to width, "height" to height))
fun ElementCreator<*>.input(type: InputType = InputType.text, attributes: Map<String, Any?> = emptyMap()) =
    add(InputElement(browser), mapOf("type" to type.name) + attributes)

/** One browser tab showing one page. */
class WebBrowser(
    val pathParameters: Map<String, String> = emptyMap(),
    val cookies: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
) {
    val clientId: String = UUID.randomUUID().toString()
    val doc = Doc(this)
    /** Values the program keeps for this tab. */
    val data: MutableMap<String, Any> = ConcurrentHashMap()
    internal val outbox = Channel<String>(Channel.UNLIMITED)
    private val pendingAdds = mutableListOf<Element>()
    private val elements = ConcurrentHashMap<String, Element>()
    internal val callbacks: MutableMap<Int, (Any) -> Unit> = ConcurrentHashMap()
    @Volatile internal var inputFromClient: String? = null
    private var batchDepth = 0

    class Doc(browser: WebBrowser) {
        val body = BodyElement(browser)
    }

    init { elements[doc.body.id] = doc.body }

    fun execute(js: String) = send(mapOf("o" to "js", "v" to js))

    /** Runs [js]; whenever it calls `callbackWs(callbackId, value)`, [handler] gets that value as JSON. */
    fun executeWithCallback(js: String, callbackId: Int, handler: (Any) -> Unit) {
        callbacks[callbackId] = handler
        execute(js)
    }

    @Synchronized internal fun added(parent: Element, element: Element) {
        element.parent = parent
        parent.children += element
        elements[element.id] = element
        if (parent.sent) pendingAdds += element
        if (batchDepth == 0) flush()
    }

    /** Runs [f] and sends the elements it added in one message each at the end. */
    @Synchronized fun batch(f: () -> Unit) {
        batchDepth++
        try { f() } finally { batchDepth--; if (batchDepth == 0) flush() }
    }

    @Synchronized internal fun send(op: Map<String, Any?>) {
        flush()
        outbox.trySend(gson.toJson(op))
    }

    @Synchronized private fun flush() {
        val adds = pendingAdds.filter { it.parent != null }
        pendingAdds.clear()
        adds.forEach { el ->
            outbox.trySend(gson.toJson(mapOf("o" to "add", "i" to el.parent!!.id, "h" to el.html())))
            el.descendants().forEach { it.sent = true }
        }
    }

    /** Marks the whole tree as shown, after it went out as the page's HTML. */
    @Synchronized internal fun rendered(): String {
        doc.body.descendants().forEach { it.sent = true; elements[it.id] = it }
        return doc.body.html()
    }

    /** A message from the page: an event, an input value or a callbackWs answer. */
    fun receive(message: String) = batch {
        val msg = JsonParser.parseString(message).asJsonObject
        when (msg["t"].asString) {
            "ev" -> elements[msg["id"].asString]?.handlers?.get(msg["ev"].asString)?.invoke(msg["v"])
            "in" -> {
                inputFromClient = msg["id"].asString
                try { elements[msg["id"].asString]?.handlers?.get("input")?.invoke(msg["v"]) } finally { inputFromClient = null }
            }
            "cb" -> callbacks[msg["id"].asInt]?.invoke(msg["v"] ?: com.google.gson.JsonNull.INSTANCE)
        }
    }

    internal fun close() = doc.body.clear()
}

/** Installs the page server: [head] goes into every page's head, [pages] registers the page routes. */
class Kweb(private val head: String) {
    private val browsers = ConcurrentHashMap<String, WebBrowser>()

    fun install(app: Application) {
        app.install(WebSockets)
        app.routing {
            webSocket("/kweb/ws") {
                val browser = browsers[call.request.queryParameters["id"]] ?: return@webSocket
                val forward = launch { for (text in browser.outbox) outgoing.send(Frame.Text(text)) }
                try {
                    for (frame in incoming) if (frame is Frame.Text) {
                        val text = frame.readText()
                        withContext(Dispatchers.IO) {
                            try { browser.receive(text) } catch (e: Exception) { logger.error("Event failed", e) }
                        }
                    }
                } finally {
                    forward.cancel()
                    browsers.remove(browser.clientId)
                    browser.close()
                }
            }
        }
    }

    /** Serves [path] as a page built by [build] for each request. */
    fun page(route: Route, path: String, build: ElementCreator<BodyElement>.() -> Unit) {
        route.get(path) {
            val request = call.request
            val browser = WebBrowser(
                call.parameters.entries().associate { it.key to it.value.first() },
                request.cookies.rawCookies,
                request.headers.entries().associate { it.key to it.value.joinToString(",") },
            )
            browsers[browser.clientId] = browser
            browser.batch { ElementCreator(browser.doc.body).build() }
            val body = browser.rendered()
            call.respondText(pageHtml(browser.clientId, body), ContentType.Text.Html)
        }
    }

    private fun pageHtml(clientId: String, body: String) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>DocServer</title>
$head</head>
${body.removeSuffix("</body>")}
<script>var KWEB_ID = '$clientId';
$CLIENT_JS</script></body></html>"""
}
