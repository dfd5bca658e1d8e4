/*
 * Gson target for the ads config; fields missing from the JSON stay null.
 */
package com.talvavan.boitoan.tuvi.model

class AdsModel {
    var msg: Msg? = null

    class Msg {
        var msg: String? = null
        var btnPos: String? = null
        var btnNega: String? = null
        var pkg: String? = null
    }
}
