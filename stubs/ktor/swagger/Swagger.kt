// STAND-IN for ktor.swagger (not served by any registry), written from DocServer's calls: the
// configuration that KwebFeatureSwaggerConfig fills in, and the plugin that serves the OpenAPI
// description built from it at /apidocs/openapi.json.
package ktor.swagger

import io.ktor.http.ContentType
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import ktor.swagger.version.v3.OpenApi
import kweb.util.gson

class SwaggerUiConfiguration {
    /** When true, `/` redirects to the API description. */
    var forwardRoot: Boolean = true
    var openApi: OpenApi = OpenApi()
}

val SwaggerSupport = createApplicationPlugin("SwaggerSupport", ::SwaggerUiConfiguration) {
    val config = pluginConfig
    application.routing {
        get("/apidocs/openapi.json") {
            val description = mapOf("openapi" to config.openApi.openapi, "info" to config.openApi.info, "paths" to emptyMap<String, Any>())
            call.respondText(gson.toJson(description), ContentType.Application.Json)
        }
        if (config.forwardRoot) get("/") { call.respondRedirect("/apidocs/openapi.json") }
    }
}
