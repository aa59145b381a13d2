package com.fensavel.gael_choferes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class Activ_Viajes extends AppCompatActivity implements MessageDialog.ResultListener {

   static List trips = new ArrayList();
   ListView listView;
   LinearLayout loadingLayout;
   LinearLayout contentLayout;
   LinearLayout emptyLayout;
   TripAdapter adapter = null;
   IntentFilter filter = new IntentFilter();
   private Runnable refreshTask;
   BroadcastReceiver receiver;
   Handler handler = null;
   GifImageView loadingGif;
   CheckBox filterCheckBox;
   static Context instance;
   static volatile long lastRefreshTime = 0;
   int pendingAction = 0;
   int messageIcon = 0;

   public Activ_Viajes() {
      refreshTask = new Runnable() {
         @Override
         public void run() {
            if (NetService2.toSeconds(NetService2.now() - lastRefreshTime) >= 10) {
               lastRefreshTime = NetService2.now();
               // Se envía el broadcast para actualizar los viajes:
               sendLocalBroadcast(new Intent("act.vr.actualizar"));
            }
            if (NetService2.newTripPending) {
               NetService2.newTripPending = false;
               // Se envía el broadcast para cerrar la actividad:
               sendLocalBroadcast(new Intent("act.nuevo.viaje"));
            }
            handler.postDelayed(this, 500);
         }
      };
   }

   void useSoftwareLayer() {
      // Busco la imagen con id loadingImage y activo el modo de dibujado por software.
      View gifView = findViewById(R.id.loadingImage);
      gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
   }

   public void showMessage(int id, String title, String text) {
      // Mostrar cuadro dialogo:
      MessageDialog dialog = new MessageDialog();
      // Pasar los parámetros:
      Bundle bundle = new Bundle();
      bundle.putBoolean("is_question", false);
      bundle.putString("title", title);
      bundle.putString("message", text);
      bundle.putInt("id", id);
      bundle.putInt("icon", this.messageIcon);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // Si existe un mensaje anterior del mismo tipo, lo oculto:
      Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
      if (prev != null) {
         ((DialogFragment)prev).dismiss();
         transaction.remove(prev);
      }
      transaction.addToBackStack(null);
      dialog.setArguments(bundle);
      dialog.setCancelable(false);
      dialog.show(getSupportFragmentManager(), "msg_id_" + id);
      this.messageIcon = 0;
   }

   // Muestra una pregunta.
   public void showQuestion(int id, String title, String text) {
      // Mostrar cuadro dialogo:
      MessageDialog dialog = new MessageDialog();
      // Pasar los parámetros:
      Bundle bundle = new Bundle();
      bundle.putBoolean("is_question", true);
      bundle.putString("title", title);
      bundle.putString("message", text);
      bundle.putInt("id", id);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // Si existe un mensaje anterior del mismo tipo, lo oculto:
      Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
      if (prev != null) {
         ((DialogFragment)prev).dismissAllowingStateLoss();
         transaction.remove(prev);
      }
      transaction.addToBackStack(null);
      dialog.setArguments(bundle);
      dialog.show(getSupportFragmentManager(), "msg_id_" + id);
   }

   @Override
   public void onResult(int id, int result) {
      if (id == 1) {
         if (result == 1) {
            // El usuario seleccionó la opción para ofrecerse al viaje:
            NetService2.sendVpo(NetService2.selectedTripCode);
         }
      }
      if (id == 2) {
         if (result == 1) {
            // El usuario seleccionó la opción para quitarse la oferta:
            NetService2.sendVpoMinus(NetService2.selectedTripCode);
         }
      }
   }

   void setupListView() {
      if (listView != null) {
         return;
      }
      listView = findViewById(R.id.lVlistaViajes);
      adapter = new TripAdapter(this);
      listView.setAdapter(adapter);
      // Click sin acción por defecto:
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         }
      });
   }

   void refreshTrips() {
      TextView tvText = findViewById(R.id.tvLoadingText);
      if (NetService2.showAllTripsFlag.equals("1")) {
         tvText.setText("Se está solicitando al servidor el listado de todos los viajes pendientes actuales, estén cerca o lejos.");
      } else {
         tvText.setText("Se está solicitando al servidor el listado de los viajes pendientes en zona.");
      }
      loadingLayout.setVisibility(View.VISIBLE);
      contentLayout.setVisibility(View.GONE);
      emptyLayout.setVisibility(View.GONE);
      lastRefreshTime = NetService2.now();
      NetService2.sendVplCommand(NetService2.showAllTripsFlag);
   }

   // Envía un broadcast local usando el contexto guardado de la actividad.
   void sendLocalBroadcast(Intent intent) {
      LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
   }

   public void setWindowBackground(int cBackground) {
      // Fijar el color de fondo de la ventana:
      Window window = this.getWindow();
      window.getDecorView().setBackgroundColor(cBackground);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Recuperar la instancia del contexto:
      instance = this;

      // Si no se están mostrando todos los viajes, usar el valor por defecto (viajes cercanos).
      if (!NetService2.showAllTripsFlag.equals("1")) {
         NetService2.showAllTripsFlag = "0";
      }

      // Cargar el layout de la actividad:
      setContentView(R.layout.activity_viajes);

      // Configurar colores:
      setWindowBackground(Color.BLACK);

      loadingLayout = findViewById(R.id.loadingLayout);
      contentLayout = findViewById(R.id.contentLayout);
      emptyLayout = findViewById(R.id.emptyLayout);
      loadingGif = findViewById(R.id.loadingImage);
      // Cargar el gif animado desde recursos:
      loadingGif.setGifImageResource(R.drawable.barchart);
      // Dibujar el gif mediante software:
      useSoftwareLayer();


      filterCheckBox = findViewById(R.id.cbFilter);
      filterCheckBox.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Cambiar la variable global según el estado del checkbox:
            if (NetService2.showAllTripsFlag.equals("0")) {
               NetService2.showAllTripsFlag = "1";
            } else {
               NetService2.showAllTripsFlag = "0";
            }
            // Refrescar los viajes:
            refreshTrips();
         }
      });
      // Fijar el estado inicial del checkbox:
      filterCheckBox.setChecked(NetService2.showAllTripsFlag.equals("1"));

      // Actualizar la pantalla para mostrar el cargando antes de pedir los datos al servidor:
      refreshTrips();
      // Configurar la lista:
      setupListView();

      // Implementar el click:
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (((NetService2.DriverProfile)trips.get(position)).offered) {
               pendingAction = 2;
               // Usuario clickeó en un viaje en el cual está ofertando. Preguntar si se quiere quitar la oferta:
               NetService2.selectedTripCode = ((NetService2.DriverProfile)trips.get(position)).code;
               showQuestion(2, "¿Quitar oferta a " + ((NetService2.DriverProfile)trips.get(position)).description + "?", "¿Desea realmente quitar la oferta que ha realizado a " + ((NetService2.DriverProfile)trips.get(position)).description + "?");
            } else {
               pendingAction = 1;
               // Usuario clickeó en un viaje en el cual NO está ofertando.
               NetService2.selectedTripCode = ((NetService2.DriverProfile)trips.get(position)).code;
               // Mensaje para ofertar:
               String msg = "¿Desea realizar una oferta para este viaje?\n\n" + ((NetService2.DriverProfile)trips.get(position)).description;
               // Si tiene requerimientos, agregarlos al mensaje:
               if (((NetService2.DriverProfile)trips.get(position)).requirements.length() > 0) {
                  msg += "\n\nAtención: " + ((NetService2.DriverProfile)trips.get(position)).requirements;
               }
               // Agregar el texto final del mensaje:
               msg += "\n\nAtención: Una vez que realice la oferta, deberá esperar un momento mientras el sistema espera por más candidatos. En caso de no encontrar mejor candidato, el viaje se le otorgará directamente. Si lo desea, puede ofertar más de un pedido a la vez.";
               // Mostrar la pregunta:
               showQuestion(1, "Realizar oferta", msg);
            }
         }
      });

      // ------------------------------------------------------------------------- //
      // Receptar el broadcast de los servicios:
      // ------------------------------------------------------------------------- //
      filter.addAction("act.nuevo.viaje");        // Se recibe un viaje nuevo.
      filter.addAction("act.vr.actualizar");      // Se envió el internal broadcast de que se requiere refrescar la lista de viajes.
      filter.addAction("act.vr.procesado");       // Se envió el internal broadcast con el resultado del procesamiento.
      filter.addAction("act.vr.ofertado");        // Se envió el internal broadcast con el resultado de la operación de ofertarse a un viaje.
      filter.addAction("act.vr.desofertado");     // Se envió el internal broadcast con el resultado de la operación de quitar la oferta a un viaje.

      // Si se recibe algún broadcast, accionar:
      receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
               case "act.vr.actualizar": {
                  // Se requiere actualizar la lista de viajes. Pedirla al servicio.
                  NetService2.sendVplCommand(NetService2.showAllTripsFlag);
                  break;
               }
               case "act.nuevo.viaje": {
                  // Llegó un viaje nuevo: cerrar la actividad.
                  NetService2.newTripPending = false;
                  finish();
                  break;
               }
               case "act.vr.procesado": {
                  // La lista fue procesada. Refrescar la lista o mostrar que no hay viajes.

                  // Copio los resultados desde el servicio localmente.
                  // Mientras se copia, se marca la lista como ocupada (el adaptador espera hasta que termine).
                  NetService2.tripsBusy = true;
                  trips.clear();
                  for (int i = 0; i < NetService2.pendingTrips.size(); i++) {
                     trips.add(NetService2.pendingTrips.get(i));
                  }
                  NetService2.tripsBusy = false;

                  // Actualizar las vistas:
                  loadingLayout.setVisibility(View.GONE);
                  contentLayout.setVisibility(View.VISIBLE);
                  if (trips.size() > 0) {
                     listView.setVisibility(View.VISIBLE);
                     listView.setSelection(0); // Forzar a la lista a ir al item 0.
                     emptyLayout.setVisibility(View.GONE);
                  } else {
                     // Si no hay viajes, entonces mostrar el mensaje de que no hay viajes:
                     listView.setVisibility(View.GONE);
                     emptyLayout.setVisibility(View.VISIBLE);
                  }
                  // Actualizar el valor del checkbox:
                  filterCheckBox.setChecked(NetService2.showAllTripsFlag.equals("1"));
                  // Preparar el texto por defecto del checkbox:
                  filterCheckBox.setTextColor(Color.WHITE);
                  filterCheckBox.setTypeface(filterCheckBox.getTypeface(), Typeface.NORMAL);
                  String newText = "Mostrar todos los viajes, aunque estén más lejos";

                  // Se está filtrando los viajes cercanos. Mostrar la cantidad de viajes lejanos que existen adicionalmente, solo si es distinto de cero:
                  if (!NetService2.showAllTripsFlag.equals("1") && NetService2.incomingTripStatus - NetService2.incomingTripCount > 0) {
                     newText = "Mostrar todos los viajes, aunque estén más lejos (Atención: Hay " + (NetService2.incomingTripStatus - NetService2.incomingTripCount) + " ";
                     if (NetService2.incomingTripStatus - NetService2.incomingTripCount == 1) {
                        newText += "viaje ";
                     } else  {
                        newText += "viajes ";
                     }
                     newText += "más para mostrar)";
                     filterCheckBox.setTextColor(Color.YELLOW);
                     filterCheckBox.setTypeface(filterCheckBox.getTypeface(), Typeface.BOLD);
                  }
                  // Actualizar el texto final:
                  filterCheckBox.setText(newText);

                  adapter.notifyDataSetChanged();
                  break;
               }
               case "act.vr.ofertado": {
                  // Recibo el modo de operación (código):
                  //   - 0: La oferta se realizó. Refrescar la lista.
                  //   - 1: La oferta ya fue realizada previamente.
                  //   - 2: El viaje fue cubierto.
                  //   - 3 y 4: La oferta fue rechazada.
                  //   - 254: El mensaje para el usuario viene en el extra "msg".
                  //   - Otro: Problema desconocido.
                  String modo = intent.getStringExtra("modo");
                  if (modo.equals("0")) {
                     // La oferta fue realizada con éxito. Refrescar la lista:
                     refreshTrips();
                  } else if (modo.equals("1")) {
                     // La oferta ya había sido realizada.
                     showMessage(0, "¡La oferta ya fue realizada!", "La oferta ya se ha realizado.");
                  } else if (modo.equals("2")) {
                     // El servidor devuelve que el viaje ya fue cubierto.
                     showMessage(0, "¡El viaje acaba de ser cubierto!", "La oferta no se pudo realizar porque el viaje fue cubierto. ¡Muchas gracias por ofrecerse a cubrirlo!");
                  } else if (modo.equals("3") || modo.equals("4")) {
                     // La oferta fue rechazada.
                     showMessage(0, "¡No se pudo realizar la oferta!", "El sistema ha rechazado la oferta realizada. Si la oferta aún continúa en pie, comuníquese con la empresa.");
                  } else if (modo.equals("254")) {
                     // El mensaje contiene información adicional para el usuario.
                     showMessage(0, "¡No se pudo realizar la oferta!", intent.getStringExtra("msg"));
                  } else {
                     // Situación desconocida: El servidor respondió un código no contemplado.
                     showMessage(0, "¡No se pudo realizar la oferta!", "Ha ocurrido un problema desconocido. Si la aplicación aún no fue actualizada, por favor actualícela para obtener más detalles del problema.");
                  }
                  break;
               }
               case "act.vr.desofertado": {
                  String modo = intent.getStringExtra("modo");
                  // La anulación de la oferta fue procesada.
                  // Voy a refrescar la lista para ver los resultados.
                  refreshTrips();
                  break;
               }
            }
         }
      };
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

      // Iniciar el Handler:
      if (handler == null) {
         handler = new Handler();
      }
      handler.removeCallbacks(refreshTask);
      handler.postDelayed(refreshTask, 0);

      // Actualizar el tiempo de último refresco (ahora)
      lastRefreshTime = NetService2.now();
   }

   @Override
   protected void onDestroy() {
      // Liberar el BroadcastReceiver:
      if (receiver != null) {
         LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      }
      receiver = null;
      if (handler != null) {
         handler.removeCallbacksAndMessages(null);
      }
      handler = null;
      if (instance == this) instance = null;
      super.onDestroy();
   }

   @Override
   protected void onPause() { super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   // ------------------------------------------------------------------------- //
   // Implementación del adaptador para el ListView:
   // ------------------------------------------------------------------------- //

   private static class TripAdapter extends BaseAdapter {
      private LayoutInflater inflater;

      public TripAdapter(Context context) {
         inflater = LayoutInflater.from(context);
      }

      public int getCount() {
         return trips.size();
      }

      public Object getItem(int position) {
         return position;
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder;

         // Esperar mientras la lista se esté copiando:
         if (NetService2.tripsBusy) {
            while (NetService2.tripsBusy) { }
         }

         if (convertView == null) {
            convertView = inflater.inflate(R.layout.place_list_driver_row, parent, false);

            holder = new ViewHolder();
            holder.rowLayout = convertView.findViewById(R.id.LLdriverRow);
            holder.iconView = convertView.findViewById(R.id.ivDriverIcon);
            holder.requirementsView = convertView.findViewById(R.id.tvDriverRequirements);
            holder.nameView = convertView.findViewById(R.id.tvDriverName);
            holder.distanceView = convertView.findViewById(R.id.tvDriverDistance);

            convertView.setTag(holder);
         } else {
            holder = (ViewHolder)convertView.getTag();
         }
         if (position >= trips.size()) {
            // Fuera de rango: quitar los datos y salir.
            holder.requirementsView.setText("");
            holder.nameView.setText("");
            holder.distanceView.setText("");
            return convertView;
         }

         // Se cargan los requerimientos:
         String s = ((NetService2.DriverProfile)trips.get(position)).requirements;
         // Si se ha ofertado en el elemento, se fija el ícono y el color de fondo:
         boolean ofertado = false;
         if (((NetService2.DriverProfile)trips.get(position)).offered) {
            // El usuario se ha ofertado en este viaje. Aplicar el ícono de ofertado:
            holder.iconView.setImageResource(R.drawable.logo_manito);
            holder.rowLayout.setBackgroundColor(Color.YELLOW);
            // Cambiar la variable para luego fijar el texto:
            ofertado = true;
         } else {
            // El usuario NO se ha ofertado en este viaje. Verificar el tipo de servicio:
            if (((NetService2.DriverProfile)trips.get(position)).transfer) {
               holder.iconView.setImageResource(R.drawable.ic_transfer_within_a_station_black_48dp);
            } else if (((NetService2.DriverProfile)trips.get(position)).moving) {
               holder.iconView.setImageResource(R.drawable.ic_mover_grande);
            } else {
               holder.iconView.setImageResource(R.drawable.ic_directions_car_black_48dp);
            }
            holder.rowLayout.setBackgroundColor(Color.WHITE);
         }

         // Si no hay requerimientos, mostrar texto alternativo:
         if (s.length() == 0) {
            // Si no hay requerimientos, utilizar un estilo más discreto:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               holder.requirementsView.setTextAppearance(android.R.style.TextAppearance_Small);
            } else {
               holder.requirementsView.setTextAppearance(Activ_Viajes.instance, android.R.style.TextAppearance_Small);
            }
            holder.requirementsView.setTypeface(holder.requirementsView.getTypeface(), Typeface.NORMAL);
            holder.requirementsView.setTextColor(Color.argb(255, 127, 127, 127));
            s = "Sin requisitos específicos";
         }
         else {
            // Pedido con requerimientos. Fijar el estilo del texto:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               holder.requirementsView.setTextAppearance(android.R.style.TextAppearance_Medium);
            } else {
               holder.requirementsView.setTextAppearance(Activ_Viajes.instance, android.R.style.TextAppearance_Medium);
            }
            holder.requirementsView.setTypeface(holder.requirementsView.getTypeface(), Typeface.BOLD);
            holder.requirementsView.setTextColor(Color.argb(255, 255, 127, 0));
         }

         // Si ya se había ofertado al viaje, anteponer el texto "Viaje ofertado.".
         if (ofertado) {
            s = "Viaje ofertado. " + s;
         }

         holder.requirementsView.setText(s);
         holder.nameView.setText(((NetService2.DriverProfile)trips.get(position)).description);
         // La distancia viene en metros; si no es numérica se muestra tal cual.
         try {
            float f = Float.parseFloat(((NetService2.DriverProfile)trips.get(position)).distance) / 1000;
            holder.distanceView.setText(String.format(java.util.Locale.US, "%.02f", f) + " km");
         }
         catch (Exception e) {
            holder.distanceView.setText(((NetService2.DriverProfile)trips.get(position)).distance + " m");
         }
         return convertView;
      }

      static class ViewHolder {
         LinearLayout rowLayout;
         ImageView iconView;
         TextView nameView;
         TextView requirementsView;
         TextView distanceView;
      }
   }
}
