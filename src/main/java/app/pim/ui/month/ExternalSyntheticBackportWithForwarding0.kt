/*
 * Declares an empty class with no members, constructor parameters or behaviour.
 */
package app.pim.ui.month

class ExternalSyntheticBackportWithForwarding0
