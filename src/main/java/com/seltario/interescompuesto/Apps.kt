/*
 * Holds ten string fields describing one promoted app, which AppsAdapter reads to fill each list
 * row.
 */
package com.seltario.interescompuesto

class Apps(val titulo:String, val subtitulo:String, val rutaIcono:String,
           val color:String, val esferas:String, val promocion:String,
           val esferasPromocion:String,val validez:String, val enlace:String, val idApp:String)
