// STAND-IN for ktor.swagger (not served by any registry): the OpenAPI v3 document's head.
package ktor.swagger.version.v3

import ktor.swagger.version.shared.Information

class OpenApi {
    val openapi = "3.0.0"
    var info: Information? = null
}
