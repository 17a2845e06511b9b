package com.x64.guias.data

/** Estado da licença. GRACE = sem ligação ao painel (tolerado). */
enum class LicenseState { VALID, INVALID, GRACE, UNKNOWN, TRIAL, BLOCKED }
