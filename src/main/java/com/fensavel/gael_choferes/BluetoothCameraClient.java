/*
 * Keeps a Bluetooth RFCOMM link to a paired camera, sends it text commands and saves the photo
 * bytes it returns to files named test<n>.jpg in the app's external files folder. start2 launches
 * ConnectThread, which retries connect2 until it succeeds, then starts a reader thread and drains
 * CommandQueue every 50 ms until the link ends or stop2 is called. The reader polls the input
 * stream and passes each chunk through handleChunk and handleData, which join short fragments,
 * parse "$F" and "$W" replies, collect photo bytes and tell onDataReceived whether the head
 * command was answered. The shared stopped flag ends the reader loop, the connected loop and
 * sendNext together.
 */
package com.fensavel.gael_choferes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothCameraClient {

    boolean receivingPhoto=false;               // Indica si se esta recibiendo foto o no
    boolean photoPending=false;                 // Se recibio $F,0; al llegar $W se vuelve a pedir la foto
    int photoBytesLeft=0;                       // Si menor o igual a 0, no hay foto
    /**
     * Incremented at each photo header and used to name the output file, so the first photo goes
     * to test1.jpg, the second to test2.jpg.
     */
    int photoIndex=0;
    ByteArrayOutputStream photoBuffer=null;     // Aqui se guardan los bytes de la foto recibida
    int photoState=0;
    byte[] pendingChunk=null;                   // Fragmento de menos de 20 bytes recibido sin foto en curso
    int pendingLength=0;                        // Tamaño del fragmento
    boolean frameStarted=false;
    boolean dataArrived=false;
    /**
     * Refreshed by removeHead: true when slot 0 of the command queue is empty after a removal.
     */
    boolean queueEmpty=false;
    private boolean photoRequested=false;
    /**
     * Shared by the reader thread, which removes answered commands, and ConnectThread, which sends
     * them; its methods synchronize on the queue.
     */
    CommandQueue commandQueue=new CommandQueue();

    // Hilo de lectura por Bluetooth
    boolean running=false;
    Thread readerThread;
    private byte[] buffer;
    private int readOffset;
    /**
     * Set by closeSocket, by a read IOException or by a failed write; it ends the reader loop and
     * the connected loop, and keeps sendNext idle until startReader clears it.
     */
    private volatile boolean stopped;

    /**
     * An empty address makes the reader exit and ConnectThread sleep in one-second steps.
     */
    private String address="";
    int bytesRead=0;
    private StringBuilder lineBuffer=new StringBuilder();
    int readCount=0;
    private String cameraName = "";
    private int connectTimeout = 0;
    private boolean connected=false;
    private boolean sending=false;
    private BluetoothAdapter adapter =null;
    private Context context;
    private BluetoothSocket socket=null;
    private OutputStream output=null;
    private InputStream input=null;
    private BluetoothDevice device;

    ConnectThread connectThread=null;

    // Devuelve true si el comando en cabeza de la cola se da por respondido.
    // Los datos de menos de 20 bytes recibidos sin foto en curso se guardan para unirlos al siguiente fragmento
    private boolean handleChunk(byte[] data, int bytesRead) {

        // A zero-length chunk returns true, which makes onDataReceived drop the head command.
        if (bytesRead==0) return true;

        // Example: a 12-byte chunk is stored here; if the next one has 15 bytes, 12+15=27 is not
        // below 20, so the next branch builds a 27-byte array for processPendingChunk. While a
        // photo is arriving, no chunk is held back, whatever its size.
        if (!receivingPhoto && pendingLength+bytesRead<20) {
            // Fragmento demasiado corto para ser un $F o $W, hay que unirlo con el siguiente chunk
            log("Recibido dato chico de "+bytesRead+" bytes: "+new String(data));
            if (pendingChunk==null) {
                // Twenty slots are enough because this branch runs only while the stored plus new
                // length stays under 20.
                pendingChunk = new byte[20];
                pendingLength = 0;
            }
            for ( int i=0; i<bytesRead; i++ ) {
                pendingChunk[pendingLength++]=data[i];
            }
            return false;
        } else if (pendingChunk!=null) {
            // Hay un fragmento configurado para unirse al siguiente chunk
            byte[] merged = Arrays.copyOf(pendingChunk, pendingLength+bytesRead);
            for ( int i=0; i<bytesRead; i++ ) {
                merged[pendingLength++]=data[i];
            }
            pendingChunk = merged;
            return processPendingChunk();
        } else {
            // Procesar los datos recibidos
            return handleData(data, bytesRead);
        }
    }

    /**
     * Interprets one complete reply or photo fragment; true means the head command has been
     * answered and onDataReceived may remove it.
     */
    private boolean handleData(byte[] rawData, int bytesRead) {

        // The bytes are decoded with the platform charset only to test prefixes and to log; photo
        // data is always taken from rawData, not from this string.
        String data = new String(rawData);
        if (data.length()>bytesRead) {
            data=data.substring(0,bytesRead);
        }

        String shortData;
        shortData=data;
        // The log preview is cut to 29 characters plus "..." when the reply is longer than 30.
        if (shortData.length()>30) {
            shortData=shortData.substring(0,29)+"...";
        }

        log("<--- "+shortData);

        if (data.startsWith("$F") && !receivingPhoto) {
            // Reply "$F,0": queue "$W" and return false so "$F" stays at the head; the $W branch
            // below later asks for the photo again.
            if (data.equals("$F,0")) {
                photoPending=true;
                enqueueCommand("$W");
                // Borrar bufer de camara y esperar solicitud de foto
                return false;
            } else {
                // Hay foto disponible, leer su tamaño
                String len = splitField(data, "\\|", 1);
                try {
                    photoBytesLeft = Integer.parseInt(len);
                } catch (Exception e) {
                    // An unreadable size ends handling and counts the command as answered.
                    return true;
                }

                log("Tamaño de imagen es " + photoBytesLeft + " bytes");

                // Guardar bytes restantes del fragmento en el bufer para procesar como imagen
                rawData = Arrays.copyOfRange(rawData, len.length() + 4, rawData.length);
                bytesRead -= len.length() + 4;

                photoState = 2;
                receivingPhoto = true;
                photoRequested = false;

                photoBuffer = new ByteArrayOutputStream();

                // Borrar el archivo previo de esta foto

                photoIndex++;
                // Deleting any earlier file of this name makes appendPhotoData's append-mode
                // writes start from an empty file.
                File myDirectory = context.getExternalFilesDir(null);
                File myFile = new File(myDirectory, "test" + photoIndex + ".jpg");
                myFile.delete();

            }
        }

        if (data.startsWith("$W") && !receivingPhoto) {
            photoRequested=true;
            // After a "$F,0", this $W reply means the camera buffer was cleared: drop the head,
            // queue "$F" again and return false so onDataReceived removes nothing more.
            if (photoPending) {
                photoPending = false;
                log("Bufer limpiado, pidiendo foto");
                commandQueue.removeHead();
                enqueueCommand("$F");
                return false;
            }
        }

        // Si se esta recibiendo foto y quedan bytes por leer, guardarlos
        if (receivingPhoto && photoBytesLeft >0) {
            int count=bytesRead;
            // Bytes past the announced size are not image data: with 100 bytes left and a 150-byte
            // chunk, 100 are appended and the last 50 are parsed as the next reply.
            if (count> photoBytesLeft) {
                count= photoBytesLeft;
            }
            appendPhotoData(Arrays.copyOfRange(rawData, 0, count), count);
            photoBytesLeft -= count;
            if (photoBytesLeft==0) {
                receivingPhoto = false;
                log("Foto terminada");
                // Photo complete: the head command is removed and "$W" is queued.
                commandQueue.removeHead();
                enqueueCommand("$W");
                if (bytesRead>count) {
                    // Lo que sigue a la foto en el mismo fragmento es la respuesta siguiente
                    return handleChunk(Arrays.copyOfRange(rawData, count, bytesRead), bytesRead-count);
                } else {
                    return false;
                }
            } else {
                // Seguir recibiendo imagen
                return true;
            }
        }

        // Any other reply, including "$W" with no pending retry, counts as an answer.
        return true;
    }

    /**
     * Sends line plus CR LF in the platform charset; with no output stream nothing is written but
     * true is still returned, and false comes only from a throwing write.
     */
    private boolean writeLine(String line) {

        try {
            String line2 = line+"\r\n";
            if (output != null) {
                output.write(line2.getBytes());
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Must run after connect2 has set input; resetting stopped makes the reader loop and
     * CommandQueue.sendNext active again.
     */
    private void startReader() {

        stopped=false;
        readOffset=0;
        buffer=new byte[10240];

        readerThread=new Thread(new Runnable() {

            @Override
            public void run() {

                // Iniciar lazo de lectura
                long lastReadTime;

                stopped=false;

                // Starting from the current time lets the two-second flush below fire even before
                // any data arrives.
                lastReadTime=NetService2.now();
                while (!Thread.currentThread().isInterrupted() && !stopped) {

                    try {

                        if (address.length()==0) {
                            // Sin direccion de camara, terminar la lectura
                            break;
                        }

                        long time=NetService2.now();

                        // Si se recibe foto y pasan tres segundos sin datos, se limpia el bufer de la camara;
                        // si no, tras dos segundos se procesa el dato chico pendiente
                        if (receivingPhoto) {
                            // Three seconds without bytes during a photo: abandon it, queue "$F"
                            // to ask again and discard any held fragment.
                            if (NetService2.toSeconds(time - lastReadTime) >= 3) {
                                log("Limpiando bufer de camara, no parece que llegaran mas datos");
                                enqueueCommand("$F");
                                receivingPhoto = false;
                                pendingChunk = null;
                            }
                        } else if (lastReadTime!= 0 && NetService2.toSeconds(time-lastReadTime)>=2) {
                            processPendingChunk();
                            lastReadTime = 0;
                        }

                        running = true;
                        if (input!=null) {
                            // Polling available() instead of blocking in read lets the loop check
                            // stopped and the timeouts every 50 ms; replies can therefore arrive
                            // split across chunks or joined in one.
                            int length = input.available();
                            if (length > 0) {
                                byte[] buffer = new byte[length];
                                readCount += input.read(buffer);
                                onDataReceived(buffer, length);
                                lastReadTime=time;
                            } else {
                                Thread.sleep(50);
                            }
                        } else {
                            Thread.sleep(50);
                        }
                    } catch (IOException e) {
                        // A read error ends this loop and, through stopped, the connected loop in
                        // ConnectThread, which then closes the socket.
                        stopped = true;
                    } catch (InterruptedException e) {

                    }

                }

                running=false;

            }

        });

        readerThread.start();
    }

    private boolean connectSocket() {

        try {
            // Fixed service UUID used to open the RFCOMM socket on the paired device.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            if (device == null) {
                return false;
            }

            socket = device.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks until the link is made or fails; any exception gives false and
            // connect2 closes whatever was opened.
            socket.connect();
            output = socket.getOutputStream();
            if (output == null) return false;
            input = socket.getInputStream();
            if (input == null) return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns field index of line split by the regex delimiters, with surrounding double quotes
     * removed, or "" when the line, the index or the field is missing or empty; e.g. ("$F|1234|x",
     * "\\|", 1) gives "1234".
     */
    private String splitField(String line, String delimiters, int index) {

        if (line == null)
            return "";
        else if (line.length() == 0)
            return "";

        String[] parts = line.split(delimiters);

        if (parts.length <= index)
            return "";

        String part = parts[index];

        if (part == null)
            return "";
        else if (part.length()==0)
            return "";

        // A leading quote removes both the first and the last character; a trailing quote alone
        // removes only the last.
        if (parts[index].charAt(0)=='"') {
            parts[index]=parts[index].substring(1, parts[index].length()-1);
        }

        if (parts[index].length()>0 && parts[index].charAt(parts[index].length()-1)=='"') {
            parts[index]=parts[index].substring(0, parts[index].length()-1);
        }

        return parts[index];
    }

    /**
     * Returns false when nothing is held; the reader's idle flush ignores the result, so a reply
     * handled from there never removes the head command.
     */
    private boolean processPendingChunk() {
        if (pendingChunk==null) return false;
        log("Procesando dato chico aun no procesado");
        boolean retval=handleData(pendingChunk, pendingLength);
        pendingChunk=null;
        return retval;
    }

    /**
     * Each image fragment goes both to photoBuffer and to test<photoIndex>.jpg, reopened in append
     * mode for every chunk; write errors are only logged.
     */
    void appendPhotoData(byte[] data, int len) {

        try {
            photoBuffer.write(data);

            // Guardar imagen en disco
            File myDirectory = context.getExternalFilesDir(null);
            File myFile = new File(myDirectory, "test"+ photoIndex +".jpg");
            try (FileOutputStream fOutput = new FileOutputStream(myFile, true)) {
                fOutput.write(data);
                fOutput.flush();
                log("Tamaño actual es: "+myFile.length());
            } catch (Exception e) {
                String bug = e.getMessage();
                Log.e("Hola", bug);
            }
        } catch (Exception e) {
            String bug = e.getMessage();
            Log.e("Hola", bug);
        }

    }

    public BluetoothCameraClient() {

    }

    /**
     * Needs Bluetooth on and the camera already paired, since it looks only among bonded devices;
     * on failure, partly opened streams are closed and set to null so the next attempt starts with
     * none left over.
     */
    public boolean connect2(String address) {

        if (adapter == null) {
            // Fetched once and reused by later attempts.
            adapter = BluetoothAdapter.getDefaultAdapter();  // get default BT adapter
        }

        if (adapter == null) {
            return false;
        }

        if (!adapter.isEnabled()) {
            return false;
        }

        // Obtener el dispositivo remoto ya emparejado
        device = findBondedDevice(address);

        if (device == null) return false;

        if (!connectSocket()) {
            try {
                if (output!=null) output.close();
                if (input!=null) input.close();
                if (socket!=null) socket.close();
            } catch (Exception e) {
            } finally {
                output = null;
                input = null;
                socket = null;
            }
            return false;
        }

        connected = true;

        return true;

    }

    /**
     * Runs on the reader thread for each chunk; a true from handleChunk means the head command got
     * its reply.
     */
    void onDataReceived(byte[] buff, int size) {

        dataArrived=true;

        if (handleChunk(buff, size)) {
            commandQueue.removeHead();
        }
    }

    public void stop() {
        stop2();
    }

    /**
     * Does nothing while a ConnectThread exists; call stop2 first to restart with another address
     * or name.
     */
    public void start2(Context ctx, String address, String name, int timeOut) {

        if (connectThread!=null) return;

        context = ctx;

        connectTimeout = timeOut;

        this.address = address;

        cameraName = name;

        connectThread=new ConnectThread();
        connectThread.start();
    }

    /**
     * Forgets the thread after cancelling it so that start2 can create a new one.
     */
    public void stop2() {
        if (connectThread==null) return;
        connectThread.cancel();
        connectThread = null;
    }

    /**
     * join waits until the reader loop sees stopped and exits; close errors, including null
     * streams, are swallowed and connected is cleared regardless.
     */
    void closeSocket() {

        stopped=true;

        try {
            if (readerThread != null) {
                try {
                    readerThread.join();
                } catch (Exception e) {
                }
                readerThread = null;
            }

            output.close();
            input.close();
            socket.close();
        } catch (Exception e) {
        } finally {
            connected=false;
        }

    }

    /**
     * Each command gets five send attempts; sendNext spaces them five seconds apart.
     */
    void enqueueCommand(String cmd) {
        commandQueue.enqueue(cmd, 5);
    }

    /**
     * Runs the connect cycle: three seconds between failed attempts, one-second sleeps while there
     * is no address.
     */
    private class ConnectThread extends Thread {

        volatile boolean stopRequested=true;   // false once cancel is called, even before run begins
        boolean connectedFlag=false;

        ConnectThread() {
        }

        /**
         * May run on another thread while run() is in its connected loop; closeSocket sets
         * stopped, which ends that loop.
         */
        void cancel() {
            stopRequested=false;
            if (connectedFlag) closeSocket();
            connectedFlag=false;
        }

        @Override
        public void run() {

            while (stopRequested) {

                // Before the first connection stopped is false and output null, so a queued
                // command spends retries without being written; after closeSocket, stopped keeps
                // sendNext idle.
                commandQueue.sendNext();

                // Si no hay MAC, dormir por un segundo
                if (address.length() > 0) {
                    log("Intentando conectar con la camara \"" + cameraName + "\"...");
                    frameStarted = false;
                    lineBuffer.setLength(0);
                    if (connect2(address)) {
                        log("Camara conectada!");
                        connectedFlag = true;
                        startReader();
                        // The first request after connecting is always "$F".
                        enqueueCommand("$F");
                        // Stays here until an error or closeSocket sets stopped, cancel is called,
                        // the address is cleared or Bluetooth is turned off.
                        while (!stopped && stopRequested && address.length() != 0 && adapter != null && adapter.isEnabled()) {
                            commandQueue.sendNext();
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }
                        }

                        // The reader thread is joined before the next attempt starts a new one.
                        closeSocket();
                        connectedFlag = false;
                    } else {
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Debug-logs with tag NetService2 and a "<<<btCam>>> " prefix.
     */
    void log(String texto) {
        String s;
        s=texto;
        android.util.Log.d("NetService2" ,"<<<btCam>>> "+s);
    }

    /**
     * Matches with String.equals, so letter case must equal what getAddress returns; adapter must
     * already be set, as connect2 ensures.
     */
    public BluetoothDevice findBondedDevice(String address) {
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // There are paired devices.
            for (BluetoothDevice availableDevice : pairedDevices) {

                //Buscando el Dispositivo
                if (availableDevice.getAddress().equals(address) )
                    return availableDevice;
            }
        }

        return null;
    }

    /**
     * Fixed ten-slot FIFO with the head at index 0 and a retry count per slot; synchronized
     * because the reader thread removes entries while ConnectThread sends.
     */
    class CommandQueue {

        final int capacity = 10;

        long lastSentTime=0; // Momento del ultimo comando enviado
        String[] commands;
        int[] retries;

        CommandQueue() {

            commands = new String[capacity];
            retries = new int[capacity];
            for ( int i=0; i<capacity; i++ ) {
                commands[i]="";
                retries[i]=0;
            }
        }

        /**
         * Fills the first slot that is empty or out of retries; when all ten hold live commands
         * the new one is dropped without notice.
         */
        synchronized void enqueue(String cmd, int maxRetries) {
            for ( int i=0; i<capacity; i++ ) {
                // Recorrer todo el arreglo para encontrar el primer elemento libre y colocar el comando en ese lugar
                if (commands[i].length()==0 || retries[i]==0) {
                    // Si el elemento no contiene texto o ya no hay reintentos restantes, escribir el comando en la posicion actual
                    commands[i]=cmd;
                    retries[i]=maxRetries;
                    return;
                }
            }
        }

        // Eliminar cabeza
        synchronized void removeHead() {
            // Shifts every slot left by one; zeroing lastSentTime lets sendNext send the new head
            // at once instead of waiting five seconds.
            for ( int i=1; i<capacity; i++ ) {
                commands[i-1]=commands[i];
                retries[i-1]=retries[i];
            }
            commands[capacity-1]="";
            retries[capacity-1]=0;
            lastSentTime=0;
            // Informar si la cola está vacía
            queueEmpty=commands[0].length()==0;
        }

        /**
         * Spends one retry per send; a head with none left is removed instead. With five retries a
         * command goes out at 0, 5, 10, 15 and 20 s and is dropped at the next check; a failed
         * write sets stopped.
         */
        synchronized void sendNext() {
            if (!stopped && ((lastSentTime==0) || (NetService2.toSeconds(NetService2.now()-lastSentTime)>=5)) && commands[0].length()>0) {
                if (retries[0]>0) {
                    retries[0]--;
                    lastSentTime = NetService2.now();
                    if (!writeLine(commands[0])) {
                        stopped=true;
                    }
                } else {
                    removeHead();
                }
            }
        }

    }

}
