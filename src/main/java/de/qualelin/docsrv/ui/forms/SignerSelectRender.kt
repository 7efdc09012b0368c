/*
 * Renders the signer row of the sign-document modal: a key select field and, only when role
 * options exist, a role dropdown beside it. The dropdown works on a string KVar holding the role
 * name, which stays in step with role in both directions. A listener copies each change of role
 * into the string KVar. A selection looks up the action with that role in the document's workflow
 * and writes it back to role.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import kweb.div
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class SignerSelectRender(
    private val roleOptions: Map<String, String>?,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val keyOptions: Map<String, String>,
    private val role: KVar<WorkflowAction?>,
    private val doc: Document,
) :
    (ElementCreator<*>, PrivatePublicKeyPair?) -> Unit
{
    override fun invoke(creator: ElementCreator<*>, selectedKey: PrivatePublicKeyPair?){
        creator.div(fomantic.ui.two.fields).new {
            div(fomantic.field).new {
                documentSignKeySelect(selectedKey, key, keyOptions)
            }
            // With null role options no role field is shown, and role is left unchanged.
            if (roleOptions != null) {
                div(fomantic.field).new {
                    label().i18nText("ui.modals.signDocumentModal.selectRole", "Rolle wählen")
                    // keep the dropdown selection in sync with the selected workflow action
                    val roleNameKVar = KVar(role.value?.role)
                    // Keeps the dropdown in step when role is changed from elsewhere. Each
                    // render adds a listener, removed again when its row is cleared.
                    val roleListener = role.addListener { _, newRole ->
                        roleNameKVar.value = newRole?.role
                    }
                    onCleanup { role.removeListener(roleListener) }
                    // If the document has no workflow, or no action has the chosen role, role
                    // becomes null.
                    dropdown(roleOptions, roleNameKVar).onSelect { roleName ->
                        role.value = doc.workflow?.actions?.find { it.role == roleName }
                    }
                }
            }
        }
    }
}
