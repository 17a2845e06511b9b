/*
 * The login screen: company, user and password, "Entrar", and the login error under them.
 */
package com.x64.guias.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.x64.guias.AppViewModel

@Composable
fun LoginScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().background(Brushes.navyGradient()).padding(32.dp)) {
            Text("X64 Guias", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 28.sp)
            Text("Guias de transporte no NET-BO", color = Cyan)
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Section(Modifier.width(420.dp)) {
                OutlinedTextField(vm.loginDb, { vm.loginDb = it }, label = { Text("Empresa") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(vm.loginUser, { vm.loginUser = it }, label = { Text("Utilizador") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    vm.loginPass, { vm.loginPass = it }, label = { Text("Palavra-passe") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
                )
                Message(vm.loginError)
                Button(onClick = { vm.login() }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (vm.busy) "A entrar…" else "Entrar")
                }
            }
        }
    }
}
