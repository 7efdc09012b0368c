/*
 * Stores the newly chosen protocol in the current inbound config in place, looking it up by
 * uppercased name (e.g. "imap" as "IMAP"); an unknown name makes valueOf throw.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol

import kweb.state.KVar

internal class ProtocolSetter(
    private val inboundConfig: KVar<InboundMailConfig>
) : (String, String) -> Unit {
    override fun invoke(oldVal: String, newVal: String) {
        inboundConfig.value.protocol = InboundMailProtocol.valueOf(newVal.uppercase())
    }
}
