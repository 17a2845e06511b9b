/*
 * Three step values, whose ordinals follow the declared order.
 */
package com.x64.guias

enum class NovaStep { CLIENTE, ARTIGOS, GRAVADA }
