/*
 * The settings screen: company and user, the origin store, the catalogue sync, the licence state,
 * the version and its updates, and the end of the session.
 */
package com.x64.guias.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.x64.guias.AppViewModel

@Composable
fun DefinicoesScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Section(Modifier.fillMaxWidth()) {
            Title("Sessão")
            Text("Empresa: ${vm.session.companyName ?: "—"} (${vm.session.db ?: "—"})")
            Text("Utilizador: ${vm.session.userName ?: "—"} (${vm.session.user ?: "—"})")
            OutlinedButton(onClick = { vm.logout() }) { Text("Terminar sessão") }
        }
        Section(Modifier.fillMaxWidth()) {
            Title("Loja de origem")
            if (vm.stores.isEmpty()) Text("Sem lojas em cache. Sincronize.", color = Muted)
            vm.stores.forEach { s ->
                Row(Modifier.clickable { vm.chooseStore(s.id) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(vm.storeId == s.id.toString(), { vm.chooseStore(s.id) })
                    Text(s.name)
                }
            }
        }
        Section(Modifier.fillMaxWidth()) {
            Title("Catálogo")
            Text("Última sincronização: ${vm.lastSync ?: "nunca"}")
            Text("${vm.clients.size} clientes · ${vm.products.size} artigos · ${vm.families.size} famílias", color = Muted)
            Message(vm.message)
            Button(onClick = { vm.sync() }, enabled = !vm.busy) { Text(if (vm.busy) "A sincronizar…" else "Sincronizar") }
        }
        Section(Modifier.fillMaxWidth()) {
            Title("Licença")
            val st = vm.licenseStatus
            Text(st?.stateLabel ?: "Por verificar", fontWeight = FontWeight.Bold, color = if (st?.showTrialBanner == true) Warn else Navy)
            Text(st?.message.orEmpty())
            SelectionContainer { Text("Identificador deste computador: ${vm.deviceId}", color = Muted) }
            OutlinedButton(onClick = { vm.checkLicense() }) { Text("Verificar licença") }
        }
        Section(Modifier.fillMaxWidth()) {
            Title("Versão ${vm.versionName}")
            val u = vm.update
            u.info?.let { Text("Nova versão ${it.versionName}", fontWeight = FontWeight.Bold, color = Ok); Text(it.notes) }
            u.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            u.message?.let { SelectionContainer { Text(it) } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { vm.checkUpdates() }, enabled = !u.checking && u.progress == null) {
                    Text(if (u.checking) "A verificar…" else "Verificar atualizações")
                }
                if (u.info != null) Button(onClick = { vm.installUpdate() }, enabled = u.progress == null) { Text("Descarregar") }
            }
        }
    }
}

@Composable
private fun Title(text: String) = Text(text, color = Navy, fontWeight = FontWeight.Bold)
