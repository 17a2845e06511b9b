/*
 * Lists the screens the view model switches between; LOGIN is shown on session expiry.
 */
package com.x64.guias

enum class Screen { LOGIN, NOVA_GUIA, GUIAS, GUIA_DETALHE, DEFINICOES, BLOQUEADO }
