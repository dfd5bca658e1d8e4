/*
 * Both indexes default to 0: the first group and its first entry.
 */
package com.talvavan.boitoan.tuvi.model

/** A dealt card: its group in Tarot.info and its entry in that group's dsDinhNghia. */
class BaiChon {
    var posInfo: Int = 0
    var posDinhNghia: Int = 0
}
