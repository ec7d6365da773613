/*
 * Holds one player's account figures, up to four duels and entrants, and a private 128-bit key.
 * The key packing and cipher are the same as EventHandler's, so each side can decrypt what the
 * other encrypts once both keys are equal. Messages for the player go straight into its
 * EventHandler's mesBuf, and that handler's run loop dispatches them.
 */
package bramezo;

import java.util.Vector;

class Player {
    String nickname;
    String hometown;
    int cash,result,rake;

    // administration
    int playedDuels;
    /**
     * At most four duels; Room.processInput case 50 finds them by duelID.
     */
    Duel myDuels[]=new Duel[4];
    int duelIDs[]=new int[4];
    /**
     * Four slots: Room counts the non-null ones to cap entries at four, and Offtier.cashOut nulls
     * the slot holding a refunded avatar.
     */
    Avatar entrants[] =new Avatar[4];

    /**
     * Before login the id is 5<<28; tryToLogin replaces it with the id decoded from the login
     * message.
     */
    int ID=(5<<28);  /* id on the server */
    int sessionID;
    int localIP,globalIP;
    boolean disconnected=false;

    EventHandler myHandler;

    int myListPos,lastReadTableMes;
    Vector privateMes=new Vector(10);

    boolean loggedIn;

    int encryptionKey[]=new int[4];
    final private static int DELTA=0x9e3779b9;

    public Player(EventHandler myHandler) {
        this.myHandler=myHandler;
    } // constructor

    /**
     * Appends to the handler's queue, which run consumes first-in-first-out; nothing is encrypted
     * here.
     */
    public void insertPrivateMessage(String mes) {
        myHandler.mesBuf.addElement(mes);
    } // insertPrivateMessage

    /**
     * Packs keyText exactly as EventHandler.buildEncryptionKey does, so the same text gives the
     * same key on both sides; empty text throws on z%0.
     */
    public void buildEncryptionKey(String keyText) {
        int keyLength=keyText.length();

        int z=0;
        for(int i=0;i<4;i++) {
            encryptionKey[i]=0;
            for(int j=0;j<4;j++) {
                encryptionKey[i]=(encryptionKey[i]<<8)+keyText.charAt(z%keyLength);
                z++;
            }
        }
    } // buildEncryptionKey

    /**
     * Output layout matches EventHandler.decrypt: 8 chars, y then z, each with its high byte
     * first.
     */
    public void encrypt(int startY,int startZ,char dest[],int destS) {
        int y,z;
        int sum;

        y=startY;
        z=startZ;

        sum=0;
        for(int i=0;i<32;i++) {
            sum+=DELTA;
            
            y+= (((z<<4)+encryptionKey[0]) ^ (z+sum)) ^ ((z>>5)+encryptionKey[1]);
            z+= (((y<<4)+encryptionKey[2]) ^ (y+sum)) ^ ((y>>5)+encryptionKey[3]);

        } // for i<32

        dest[destS+3]=(char)(y &255); dest[destS+2]=(char)(y>>>8  &255);
        dest[destS+1]=(char)(y>>>16 &255); dest[destS]=(char)(y>>>24 &255);

        dest[destS+7]=(char)(z &255); dest[destS+6]=(char)(z>>>8  &255);
        dest[destS+5]=(char)(z>>>16 &255); dest[destS+4]=(char)(z>>>24 &255);
    } /* encrypt */

    /**
     * Inverse of encrypt under the same key; Room uses it for the login proof at char 6 and for
     * duel choices.
     */
    public void decrypt(String source,int srcS,int dest[]) {
        int y,z,sum;

        sum=0xc6ef3720;
        y=  (((source.charAt(srcS  )<<8)+source.charAt(srcS+1)<<8)
            +source.charAt(srcS+2)<<8) +source.charAt(srcS+3);
        z=  (((source.charAt(srcS+4)<<8)+source.charAt(srcS+5)<<8)
            +source.charAt(srcS+6)<<8) +source.charAt(srcS+7);

        for(int i=0;i<32;i++) {

            z-= (((y<<4)+encryptionKey[2]) ^ (y+sum)) ^ ((y>>5)+encryptionKey[3]);
            y-= (((z<<4)+encryptionKey[0]) ^ (z+sum)) ^ ((z>>5)+encryptionKey[1]);
            sum-=DELTA;

        } // for

        dest[0]=y;  dest[1]=z;

    } /* decrypt */
    
} // class
