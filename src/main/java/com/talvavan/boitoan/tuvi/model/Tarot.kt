/*
 * Gson target for the tarot data: groups in info, each listing its DinhNghia entries; missing
 * fields stay null.
 */
package com.talvavan.boitoan.tuvi.model

class Tarot {
    var info: List<Info>? = null

    class Info {
        var title: String? = null
        var dsDinhNghia: List<DinhNghia>? = null
    }

    class DinhNghia {
        var linkAnh: String? = null
        var giaiNghia: String? = null
    }
}
