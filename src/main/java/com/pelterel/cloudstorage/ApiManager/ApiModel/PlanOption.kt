/*
 * Describes one plan's name, code and price, with mutable flags marking it selected, current or
 * deactivated.
 */
package com.pelterel.cloudstorage.ApiManager.ApiModel

data class PlanOption(val planName: String, val planCode: String, val price: String, var isSelected: Boolean = false, var isCurrentPlan: Boolean = false, var isDeactivatedPlan: Boolean = false)
