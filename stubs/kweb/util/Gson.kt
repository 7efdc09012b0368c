// STAND-IN for the kweb UI framework: its shared Gson instance.
package kweb.util

import com.google.gson.Gson

val gson: Gson = Gson()
