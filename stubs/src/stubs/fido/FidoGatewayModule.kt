// Joins the FIDO (AppPass) stand-in FidoServer to the groupware stand-in GwStandIn, as the app
// reaches both under the groupware domain: the IF_HAPP_FIDO_* calls (and the facet list) that
// arrive at the groupware stand-in are passed on to the FIDO server, and the groupware login with
// a FIDO token (fidoAuthJWT) accepts the login tokens the FIDO server handed out.
package stubs.fido

import stubs.gw.GatewayEndpoints
import stubs.gw.GwModule
import stubs.gw.GwReply
import stubs.gw.GwStandIn
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class FidoGatewayModule(private val fido: FidoServer) : GwModule {
    override fun install(server: GwStandIn) {
        server.handlePrefix(FidoServer.PATH + "IF_HAPP_FIDO_") { request ->
            val connection = URL("http://localhost:${fido.port}${request.path}").openConnection(Proxy.NO_PROXY) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            GwReply(status, "application/json; charset=utf-8", body)
        }
        GatewayEndpoints.fidoLoginCheck = { request ->
            fido.loginTokens[request.param("fidoAuthJWT") ?: ""]?.let { server.state.users[it] }
        }
    }
}
