/*
 * Holds one saved compound-interest calculation: when it was made, the currency, the inputs
 * (capital, contributions, duration, annual return, interest payout period) and the results.
 */
package com.seltario.interescompuesto

/**
 * Every field is an immutable String, so numbers keep their stored formatting and must be parsed
 * before any arithmetic.
 */
class MiCalculo (val fecha: String,
                 val hora: String,
                 val divisa: String,
                 val capital_inicial: String,
                 val cantidad_aportacion: String,
                 val periodo_aportacion: String,
                 val cantidad_duracion: String,
                 val periodo_duracion: String,
                 val rentabilidad_anual: String,
                 val periodo_pago_intereses: String,
                 val capital_final: String,
                 val aportacion_total: String,
                 val intereses_totales: String,
                 val tasa_interes_total: String)
