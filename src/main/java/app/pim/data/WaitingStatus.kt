/*
 * Item states: WAITING by default, then set to BOUGHT or SKIPPED through setStatus.
 */
package app.pim.data

enum class WaitingStatus { WAITING, BOUGHT, SKIPPED }
