/*
 * Main activity that hosts the navigation drawer and the fragment container. In onCreate it sets
 * up the toolbar, binds the nav controller to the action bar and drawer menu, and shows or hides
 * the menuPubli group depending on the shared publicidad value. It also runs the reward functions
 * and fills the drawer header and the toolbar coin counter from shared top-level user values. The
 * header's exit view resets those values on sign-out before opening Login. The Mobile Ads SDK is
 * initialized last.
 */
package com.seltario.interescompuesto

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView


class Principal : AppCompatActivity() {
    /**
     * Built in onCreate and read again by onSupportNavigateUp, so the toolbar and the up button
     * share the same set of top-level destinations.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var usuario: TextView
    private lateinit var email: TextView
    private lateinit var foto:ImageView
    private lateinit var salir:TextView



    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_principal)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.coins_24)

        setSupportActionBar(toolbar)


        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        navView.itemIconTintList=null//para no aparezca en gris el icono por defecto

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val navController = findNavController(R.id.nav_host_fragment)
        // On any listed destination the toolbar shows the drawer icon instead of an up arrow;
        // passing drawerLayout lets the navigation button open the drawer there.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_calculo, R.id.nav_monedas, R.id.nav_quitar_publicidad, R.id.nav_mis_calculos, R.id.nav_more_apps,
                R.id.nav_contacto, R.id.nav_valorar,R.id.nav_eliminar_cuenta
            ), drawerLayout//menu izquierdo
        )
        // Exact string match: any other value, including an empty string, hides the menuPubli
        // group.
        if(publicidad=="SI"){
            navView.menu.setGroupVisible(R.id.menuPubli,true)
        }
        else{
            navView.menu.setGroupVisible(R.id.menuPubli,false)
        }
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // These run on every onCreate, including when the activity is recreated; whether a reward
        // is granted again is decided inside these functions.
        recibirRecompensaDiaria()
        recibirRecompensaBienvenida()

        // Index 0 is the first header view of the NavigationView, which holds the user name, mail,
        // exit and photo views.
        usuario=navView.getHeaderView(0).findViewById(R.id.navUsuario)
        email=navView.getHeaderView(0).findViewById(R.id.navMail)
        salir=navView.getHeaderView(0).findViewById(R.id.salir)
        foto=navView.getHeaderView(0).findViewById(R.id.photo)

        // monedas is not declared in this class; it is assigned from the toolbar here and then
        // shows the points count as it stands at creation.
        monedas = toolbar.findViewById(R.id.barMonedas)
        email.text= mail
        monedas.text= puntosActuales.toString()
        usuario.text= nombre_user
        // With an empty photoUser Glide is skipped and the image view keeps whatever its layout
        // sets.
        if(photoUser!=""){
            Glide.with(this).load(photoUser)
                .into(foto);
        }

        salir.setOnClickListener {
            // An empty mail is treated as having no signed-in account, so it goes straight to
            // Login without calling any sign-out.
            if(mail!="") {
                auth.signOut()//salir
                // auth is signed out at once, but the shared user fields are cleared only in the
                // Google client's completion callback, so Login starts after they are reset.
                googleClient.signOut().addOnCompleteListener {
                    id_google = ""
                    mail = ""
                    photoUser=""
                    foto.setImageResource(R.mipmap.ic_user)
                    nombre_user="USER"
                    startActivity(Intent(applicationContext, Login::class.java))
                }
            }
            else{
                startActivity(Intent(applicationContext, Login::class.java))
            }
        }

        /* Inicializa el SDK de anuncios*/
        MobileAds.initialize(this) {}

    }

    /**
     * On a top-level destination navigateUp opens the drawer, otherwise it pops the back stack;
     * super is used only when the nav controller does not handle the event.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }
}
