package com.seltario.interescompuesto

//Creamos el array global para guardar los datos de las operaciones
var arraydir: ArrayList<MiCalculo> = arrayListOf()
