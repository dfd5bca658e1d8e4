/*
 * @JvmField makes each id a plain static field, so Java code, such as the tests, reads
 * ViewIds.imvBgr directly rather than through INSTANCE and a getter.
 */
package com.talvavan.boitoan.tuvi

/** The view ids that the screens look up. */
object ViewIds {
    @JvmField val imvBgr = R.id.imvBgr
    @JvmField val adsContainer = R.id.adsContainer
    @JvmField val imvSplash = R.id.imvSplash
    @JvmField val layoutTitle = R.id.layoutTitle
    @JvmField val tvHeader = R.id.tvHeader
    @JvmField val tvNumber = R.id.tvNumber
    @JvmField val imvRefresh = R.id.imvRefresh
    @JvmField val layoutCardBai = R.id.layoutCardBai
    @JvmField val imvBack = R.id.imvBack
    @JvmField val imvShare = R.id.imvShare
    @JvmField val imvKetQua = R.id.imvKetQua
    @JvmField val tvGiaiNghia = R.id.tvGiaiNghia
    @JvmField val imvMatTruoc = R.id.imvMatTruoc
    @JvmField val imvMatSau = R.id.imvMatSau
}
