/*
 * Runs the coin screen. Building the view starts loading a rewarded video ad, and a button plays
 * that ad once it has loaded. When the user earns the reward, a dialog shows a random amount from
 * 1 to 9, and that amount is added to puntosActuales and puntosTotales. The ad slot mRewardedAd is
 * shared by the load callbacks and the button, and dismissing an ad clears the slot and starts the
 * next load. Two more buttons open store pages through an outside app.
 */
package com.seltario.interescompuesto

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.ads.mediation.facebook.FacebookAdapter
import com.google.ads.mediation.facebook.FacebookExtras
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class MonedasFragment : Fragment() {

    companion object {
        fun newInstance(): MonedasFragment = MonedasFragment()
    }

    /**
     * Set from the inflated view in onCreateView; cargarReward and the reward dialog both read it,
     * so it must be set before either runs.
     */
    private lateinit var contextoMeTienes: Context
    private lateinit var viewModel: MonedasViewModel
    /**
     * Written only by the load and dismiss callbacks in cargarReward and read by the button
     * handler.
     */
    private var mRewardedAd: RewardedAd? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.monedas_fragment, container, false)
        // This must come before cargarReward, which passes this context to RewardedAd.load;
        // reading an unset lateinit field would throw.
        contextoMeTienes = view.context

        cargarReward()

        // SECCION DE MONEDAS
        val botonVerVideo = view.findViewById<Button>(R.id.botonVervideo)
        botonVerVideo.setOnClickListener {
            // This is null until onAdLoaded runs, after a failed load, and after the ad is
            // dismissed until the next one loads. In those cases a tap only logs.
            if (mRewardedAd != null) {
                // Logged with amount "0" before the ad plays; the earned amount is logged
                // separately once the reward arrives.
                historial("Pulsado Ver Anuncio", nombreApp, "0")
                // The listener runs only when the ad library reports the reward as earned, not
                // just because the ad was shown.
                mRewardedAd?.show(requireActivity(), OnUserEarnedRewardListener {
                    Log.d(TAG, "RECOMPENSA OBTENIDA")
                    // Handle the reward.
                    // RECOMPENSA
                    val dialog = Dialog(contextoMeTienes)
                    // Full width and content height, with a transparent window background so only
                    // the inflated layout draws one.
                    dialog.window!!.setLayout(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                    dialog.window!!.attributes.windowAnimations = android.R.style.Animation_Dialog
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setCancelable(true)
                    dialog.setContentView(R.layout.dialogo_bienvenida)
                    val txt_titulo_dialogo_bienvenida =
                        dialog.findViewById<TextView>(R.id.txt_titulo_dialogo_bienvenida)
                    val txt_desc_dialogo_bienvenida =
                        dialog.findViewById<TextView>(R.id.txt_desc_dialogo_bienvenida)
                    val txt_bienvenida_cantidad =
                        dialog.findViewById<TextView>(R.id.txt_bienvenida_cantidad)

                    txt_titulo_dialogo_bienvenida.text = getString(R.string.recompensa)
                    txt_desc_dialogo_bienvenida.text = getString(R.string.recompensa_video)

                    // Math.random() is in [0,1), so times 9 plus 1 falls in [1,10) and floor gives
                    // 1 to 9; for 0.5 this is 5.5, giving 5.
                    var randomValue = Math.floor((Math.random() * 9 + 1)).toInt()
                    txt_bienvenida_cantidad.text = randomValue.toString()
                    puntosActuales = puntosActuales + randomValue
                    puntosTotales = puntosTotales + randomValue

                    // numero_esferas and the monedas text below hold the amount just earned, not
                    // the running total.
                    numero_esferas = randomValue.toString()

                    val bt_bienvenida_ok = dialog.findViewById<Button>(R.id.bt_bienvenida_ok)
                    bt_bienvenida_ok.setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.show()
                    // Runs after both counters have been raised by randomValue.
                    actualizarPuntos()
                    monedas.text = numero_esferas

                    historial("Anuncio de Video visto", nombreApp, randomValue.toString())

                })
            } else {
                Log.d(TAG, "The rewarded ad wasn't ready yet.")
            }
        }

        val botonJviciana = view.findViewById<Button>(R.id.botonJviciana)
        botonJviciana.setOnClickListener {
            // Logged before the intent starts, so the tap is recorded whether or not an app opens
            // the link.
            historial("Descarga de App", nombreApp, "0")
            val uri: Uri =
                Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000&hl=es&gl=US")
            // ACTION_VIEW on an https link hands it to whichever installed app handles web or
            // store links.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        val botonGuessit = view.findViewById<Button>(R.id.botonGuessit)
        botonGuessit.setOnClickListener {
            historial("Pulsado Boton Guess It", nombreApp, "0")
            val uri: Uri =
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.guessit&hl=es&gl=US")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance is returned across configuration changes.
        viewModel = ViewModelProvider(this).get(MonedasViewModel::class.java)
    }

    /**
     * Loads one rewarded ad asynchronously. Results arrive only through the callback, so
     * mRewardedAd is not yet set when this returns, and each call starts its own independent load.
     */
    fun cargarReward() {
        val extras = FacebookExtras()
            .build()

        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(FacebookAdapter::class.java, extras)
            .build()

        var videoID = ""
        // enPruebas selects testReward as the ad unit; otherwise the fixed unit below is used.
        if (enPruebas) {
            videoID = testReward
        } else {
            videoID = "ca-app-pub-0000000000000000/0000000000"
        }
        RewardedAd.load(contextoMeTienes,
            videoID,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error.
                    Log.d(TAG, adError.message)
                    // Nothing retries here, so after a failure the button only logs until another
                    // load is started.
                    mRewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "Ad was loaded.")
                    // Each newly loaded ad gets its own content callback, attached right after it
                    // is stored.
                    mRewardedAd = rewardedAd

                    // The ad only exists once loading has finished
                    mRewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d(TAG, "Ad was shown.")
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when ad fails to show.
                            Log.d(TAG, "Ad failed to show.")
                        }

                        override fun onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            // Set the ad reference to null so you don't show the ad a second time.
                            Log.d(TAG, "Ad was dismissed.")
                            // The next ad loads at once, so the button works again when it is ready.
                            mRewardedAd = null
                            cargarReward()
                        }
                    })
                }
            })
    }
}
