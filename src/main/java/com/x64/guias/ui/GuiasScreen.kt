/*
 * The guides list for a date range, newest first, and the detail of one guide with its lines.
 */
package com.x64.guias.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.x64.guias.AppViewModel
import com.x64.guias.Screen

@Composable
fun GuiasScreen(vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.loadGuias() }
    Spaced {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(vm.from, { vm.from = it }, label = { Text("De") }, singleLine = true, modifier = Modifier.width(160.dp))
            OutlinedTextField(vm.to, { vm.to = it }, label = { Text("Até") }, singleLine = true, modifier = Modifier.width(160.dp))
            Button(onClick = { vm.loadGuias() }, enabled = !vm.busy) { Text("Pesquisar") }
        }
        Message(vm.message)
        if (vm.guiaList.isEmpty() && !vm.busy) Text("Sem guias neste período.", color = Muted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(vm.guiaList) { g ->
                Row(Modifier.fillMaxWidth().background(Card).clickable { vm.openGuia(g.id) }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.width(110.dp)) {
                        Text(ptDate(g.date), fontWeight = FontWeight.Bold)
                        Text(g.hour, color = Muted)
                    }
                    Text(g.number ?: "Rascunho", Modifier.width(140.dp), color = if (g.number == null) Warn else Navy)
                    Avatar(g.clientName)
                    Text(g.clientName, Modifier.weight(1f))
                    Text(g.originStoreName.orEmpty(), Modifier.width(160.dp), color = Muted)
                    Text(g.atCode?.let { "AT $it" }.orEmpty(), Modifier.width(140.dp), color = Muted)
                }
            }
        }
    }
}

@Composable
fun GuiaDetalheScreen(vm: AppViewModel) {
    val g = vm.detail ?: return
    Spaced {
        TextButton(onClick = { vm.screen = Screen.GUIAS }) { Text("← Voltar às guias") }
        Section(Modifier.fillMaxWidth()) {
            Text(g.number ?: "Rascunho", color = Navy, fontWeight = FontWeight.Bold)
            Text("${ptDate(g.date)} ${g.hour}")
            Text("Cliente: ${g.clientName} (${g.clientFoId})")
            Text("Loja de origem: ${g.originStore?.let { id -> vm.stores.firstOrNull { it.id == id }?.name ?: "$id" } ?: "—"}")
        }
        Section(Modifier.fillMaxWidth()) {
            if (g.lines.isEmpty()) Text("Sem linhas.", color = Muted)
            g.lines.forEach { l ->
                Row {
                    Text(l.name, Modifier.weight(1f))
                    Text("${qty(l.quantity)} ${l.unitName}")
                }
            }
        }
    }
}
