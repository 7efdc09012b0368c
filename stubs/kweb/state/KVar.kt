// STAND-IN for the kweb UI framework (not served by any registry): observable values, written from
// DocServer's calls only (value, addListener, map, render).
package kweb.state

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kweb.Element
import kweb.ElementCreator

/** A read-only observable value; listeners get (old, new) whenever the value changes. */
open class KVal<T>(initialValue: T) {
    @Volatile
    protected var current: T = initialValue
    private val listeners = ConcurrentHashMap<Long, (T, T) -> Unit>()
    private val nextHandle = AtomicLong()

    open val value: T get() = current

    fun addListener(listener: (T, T) -> Unit): Long {
        val handle = nextHandle.incrementAndGet()
        listeners[handle] = listener
        return handle
    }

    fun removeListener(handle: Long) {
        listeners.remove(handle)
    }

    protected fun update(newValue: T) {
        val old = current
        if (old == newValue) return
        current = newValue
        listeners.toSortedMap().values.forEach { it(old, newValue) }
    }
}

/** A writable observable value. */
class KVar<T>(initialValue: T) : KVal<T>(initialValue) {
    override var value: T
        get() = current
        set(newValue) = update(newValue)

    /** A two-way view: reads through [function], writes back through [ReversibleFunction.reverse]. */
    fun <O> map(function: ReversibleFunction<T, O>): KVar<O> {
        val mapped = KVar(function(current))
        addListener { _, new -> mapped.value = function(new) }
        mapped.addListener { _, new -> value = function.reverse(value, new) }
        return mapped
    }
}

abstract class ReversibleFunction<A, B>(val label: String) : (A) -> B {
    abstract override fun invoke(from: A): B
    abstract fun reverse(original: A, change: B): A
}

/** Renders [block] into a region that is rebuilt whenever [value] changes. */
fun <T> ElementCreator<*>.render(value: KVal<T>, block: ElementCreator<Element>.(T) -> Unit) {
    val region = element("div", mapOf("style" to "display: contents;"))
    ElementCreator(region).block(value.value)
    val handle = value.addListener { _, new ->
        region.browser.batch {
            region.clear()
            ElementCreator(region).block(new)
        }
    }
    onCleanup { value.removeListener(handle) }
}
