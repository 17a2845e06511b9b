package com.x64.guias.data

/** O servidor não conhece a base de dados indicada. */
class CompanyNotFoundException(db: String) : NetboException(
    "A empresa «$db» não existe no NET-BO."
)
