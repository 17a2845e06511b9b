/*
 * The parts shared by the screens: the top bar with navigation, the initials avatar, the card that
 * groups a screen's content, the message line, and the blocked screen that the licence check
 * shows.
 */
package com.x64.guias.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.x64.guias.AppViewModel
import com.x64.guias.Screen

@Composable
fun TopBar(vm: AppViewModel) {
    Row(
        Modifier.fillMaxWidth().background(Brushes.navyGradient()).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("X64 Guias", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(vm.session.companyName ?: vm.session.db.orEmpty(), color = Cyan, fontSize = 12.sp)
        }
        Spacer(Modifier.width(24.dp))
        listOf(Screen.NOVA_GUIA to "Nova guia", Screen.GUIAS to "Guias", Screen.DEFINICOES to "Definições").forEach { (s, label) ->
            val on = vm.screen == s || (s == Screen.GUIAS && vm.screen == Screen.GUIA_DETALHE)
            TextButton(onClick = { vm.message = null; vm.screen = s }) {
                Text(label, color = if (on) Cyan else Color.White, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
            }
        }
        Spacer(Modifier.weight(1f))
        Text(vm.session.userName ?: vm.session.user.orEmpty(), color = Color.White)
        Spacer(Modifier.width(8.dp))
        Avatar(vm.session.userName ?: vm.session.user.orEmpty(), Cyan, Navy)
    }
}

@Composable
fun Avatar(name: String, bg: Color = SelBg, fg: Color = Navy) {
    Box(Modifier.size(34.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        Text(initials(name), color = fg, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}

@Composable
fun Section(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.background(Card, RoundedCornerShape(8.dp)).border(1.dp, Line, RoundedCornerShape(8.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

@Composable
fun Message(text: String?) {
    if (text != null) Text(text, color = MaterialTheme.colorScheme.error)
}

@Composable
fun BloqueadoScreen(vm: AppViewModel) {
    val status = vm.licenseStatus
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Section(Modifier.width(520.dp)) {
            Text("X64 Guias — ${status?.stateLabel ?: "Sem licença"}", color = Navy, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(status?.message.orEmpty())
            Text("Identificador deste computador (indique-o à X64):", color = Muted)
            SelectionContainer { Text(vm.deviceId, fontWeight = FontWeight.Bold) }
            Button(onClick = { vm.checkLicense() }) { Text("Verificar novamente") }
        }
    }
}

/** "#1E88E5" -> cor; outro formato -> null. */
fun hexColor(hex: String?): Color? =
    hex?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }

@Composable
fun Spaced(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
