package com.x64.guias.data

data class LicenseStatus(
    val state: LicenseState,
    val message: String,
    val expires: String? = null,
    val trialDaysLeft: Int? = null,
    // Campo "status" do painel, em minúsculas (o LicenseManager normaliza). Informativo.
    val serverStatus: String? = null,
    // Fim do teste vindo do painel, "YYYY-MM-DD".
    val trialEnds: String? = null
) {
    /**
     * Portão da app.
     *  - BLOCKED / INVALID → bloqueia, só se enforced.
     *  - VALID, TRIAL, GRACE, UNKNOWN → abre.
     * enforced=false → sempre abre.
     */
    fun allowsUse(enforced: Boolean): Boolean = when (state) {
        LicenseState.BLOCKED -> !enforced
        LicenseState.INVALID -> !enforced
        else -> true                // VALID | TRIAL | GRACE | UNKNOWN → entra
    }

    /** Banner de teste quando faltam 7 dias ou menos. */
    val showTrialBanner: Boolean get() = state == LicenseState.TRIAL && (trialDaysLeft ?: 99) <= 7

    val stateLabel: String get() = when (state) {
        LicenseState.BLOCKED -> if (trialDaysLeft == 0) "Teste terminado · sem licença"
                                else "Sem licença"
        LicenseState.VALID   -> "Ativa"
        LicenseState.TRIAL   -> "Em teste · ${daysLeftText(trialDaysLeft ?: 0)}"
        LicenseState.GRACE   -> "Ativa (sem ligação ao painel)"
        LicenseState.UNKNOWN -> "Por verificar"
        LicenseState.INVALID -> "Sem licença"
    }

    companion object {
        fun daysLeftText(n: Int): String = if (n == 1) "falta 1 dia" else "faltam $n dias"
    }
}
