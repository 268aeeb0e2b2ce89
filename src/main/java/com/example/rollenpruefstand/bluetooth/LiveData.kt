/*
 * Immutable holder for dashboard parameters and a numeric history, both empty by default.
 */
package com.example.rollenpruefstand.bluetooth

data class LiveData(
    val params: List<DashboardParameter> = emptyList(),
    val history: List<Double> = emptyList()
)
