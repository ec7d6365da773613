/*
 * Runs a background loop that hands incoming string messages and timed events to the Lobby owner.
 * It also holds the 128-bit key and the 32-round block cipher used to read encrypted payloads.
 * Other threads append messages to mesBuf, and run takes them first-in-first-out, pausing 50 ms
 * after each. Timed events wait in a 64-slot circular queue that insertEvent keeps sorted by due
 * time. Each taken item gives a type (a message's first char) and a string, which the switch in
 * run passes to a Lobby method; type 20 instead installs a new key decoded from the message.
 * insertEvent and run's dequeue both lock the handler itself.
 */
package bramezo;

import java.util.Vector;

class EventHandler extends Thread {
    /**
     * encrypt adds this 32 times; decrypt starts from 0xc6ef3720, which is 32 times this value
     * modulo 2^32, and subtracts it back down.
     */
    final static int delta = 0x9e3779b9;

    // main objects of the program
    Vector mesBuf=new Vector(20);
    Lobby owner;
    int encryptionKey[]=new int[4];

    // data for the event stack
    long times[]=new long[64];
    /**
     * lastDone is the due time of the latest dispatched event, and run only takes from mesBuf
     * while lastAdded is not above it; eventTime is scratch for insertEvent.
     */
    long eventTime,spareTime,lastAdded,lastDone,lastReceived;
    int types[]=new int[64];
    String extras[]=new String[64];

    String connTest;
    int connAttempt;
    final static int maxAttempts=5;

    // sPos/ePos: start and end of the circular event queue
    int sPos,ePos,i,j,k,y;

    EventHandler(Lobby owner) {
        this.owner=owner;
    } // constructor

    /**
     * Packs 16 chars of keyText into four ints, four chars per int with the first char highest,
     * repeating keyText from its start as needed; for example "ab" fills every word with a, b, a,
     * b. An empty keyText throws ArithmeticException from z%0, and chars above 255 spill into the
     * neighbouring char's bits.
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
     * Decodes the key from a type-20 message: chars 1–8 and 9–16 are each decrypted with the
     * current key into two ints. The key is only overwritten after both halves are decoded,
     * because decrypt reads encryptionKey and both halves must use the old key.
     */
    public void replaceEncryptionKey(String mes) {
        int firstHalf[]=new int[2];
        int secondHalf[]=new int[2];

        decrypt(mes,1,firstHalf);
        decrypt(mes,9,secondHalf);

        encryptionKey[0]=firstHalf[0]; encryptionKey[1]=firstHalf[1];
        encryptionKey[2]=secondHalf[0]; encryptionKey[3]=secondHalf[1];

    } // replaceEncryptionKey

    /**
     * Mixes the pair (startY, startZ) with the key over 32 rounds, then writes 8 chars from destS:
     * y's four bytes high first, then z's, each char 0–255; decrypt reads exactly this layout
     * back.
     */
    public void encrypt(int startY,int startZ,char dest[],int destS) {
        int y,z;
        int sum;

        y=startY;
        z=startZ;

        sum=0;
        for(int i=0;i<32;i++) {
            sum+=delta;
            
            y+= (((z<<4)+encryptionKey[0]) ^ (z+sum)) ^ ((z>>5)+encryptionKey[1]);
            z+= (((y<<4)+encryptionKey[2]) ^ (y+sum)) ^ ((y>>5)+encryptionKey[3]);

        } // for i<32

        dest[destS+3]=(char)(y &255); dest[destS+2]=(char)(y>>>8  &255);
        dest[destS+1]=(char)(y>>>16 &255); dest[destS]=(char)(y>>>24 &255);

        dest[destS+7]=(char)(z &255); dest[destS+6]=(char)(z>>>8  &255);
        dest[destS+5]=(char)(z>>>16 &255); dest[destS+4]=(char)(z>>>24 &255);
    } /* encrypt */

    public void decrypt(String source,int srcS,int dest[]) {
        int y,z,sum;

        // Starting sum at the value encrypt ends with lets the loop undo encrypt's rounds in
        // reverse: z first, then y, then sum steps back.
        sum=0xc6ef3720;
        // Since + binds tighter than <<, this yields c0<<24 | c1<<16 | c2<<8 | c3 from chars
        // srcS..srcS+3; each char must be under 256 for this to invert encrypt's output.
        y=  (((source.charAt(srcS  )<<8)+source.charAt(srcS+1)<<8)
            +source.charAt(srcS+2)<<8) +source.charAt(srcS+3);
        z=  (((source.charAt(srcS+4)<<8)+source.charAt(srcS+5)<<8)
            +source.charAt(srcS+6)<<8) +source.charAt(srcS+7);

        for(int i=0;i<32;i++) {

            z-= (((y<<4)+encryptionKey[2]) ^ (y+sum)) ^ ((y>>5)+encryptionKey[3]);
            y-= (((z<<4)+encryptionKey[0]) ^ (z+sum)) ^ ((z>>5)+encryptionKey[1]);
            sum-=delta;

        } // for

        dest[0]=y;  dest[1]=z;

    } /* decrypt */

    public void markTime() {
        lastReceived=System.currentTimeMillis();
    }

    /**
     * Inserts an event due delay ms from now, keeping due times ascending from sPos. Starting at
     * the free slot ePos, it shifts each later-due event up one slot; (i+63)&63 steps back one
     * slot modulo 64. Example: with 100 and 300 pending in slots 0–1, inserting 200 moves 300 to
     * slot 2 and stores 200 in slot 1. Equal times keep arrival order because only strictly later
     * events shift. extras is cleared, so these events reach the owner with a null string.
     */
    public synchronized void insertEvent(int type,long delay) {
        eventTime=System.currentTimeMillis()+delay;
        i=ePos;
        // while in the queue
        // while the time is smaller, shift the events up
        while ( i!=sPos && eventTime<times[(i+63)&63] ) {
            j=(i+63)&63;
            times[i]=times[j]; types[i]=types[j];
            extras[i]=extras[j];

            i=j;
        } // while

        times[i]=eventTime; types[i]=type;
        extras[i]=null;
        ePos=(ePos+1)&63;

    } // insertEvent

    public void run() {
        String got=null;
        int type=-1;

        while(true) {
            type=-1;

            // A queued message is handled only while lastAdded does not exceed lastDone;
            // otherwise, or when mesBuf is empty, the timed queue is served.
            if(lastAdded<=lastDone && mesBuf.size()>0) {
                
                got=(String)mesBuf.firstElement();
                // The type is the message's first char, and the whole string, type included, is
                // passed on.
                type=got.charAt(0);
                mesBuf.removeElementAt(0);
                try { sleep(50); } 
                catch(InterruptedException e) { }

            } else if(ePos!=sPos) {
                try {
                    // Sleeps toward the head event's due time, clamped to 20–100 ms: an event due
                    // in 500 ms gives a 100 ms sleep and another pass, while an overdue one gives
                    // 20 ms.
                    sleep(
                        Math.min(100,Math.max(20,times[sPos]-System.currentTimeMillis())) 
                    );
                } catch(InterruptedException e) { }
                synchronized(this) {
                    // Rechecked under the lock because insertEvent may have put an earlier event
                    // at sPos during the sleep; an event fires only once now is strictly past its
                    // time.
                    if(System.currentTimeMillis()>times[sPos]) {
                        got=extras[sPos];
                        type=types[sPos];
                        lastDone=times[sPos];
                        sPos=(sPos+1)&63;
                    }
                }
            } else {
                try { sleep(50); } 
                catch(InterruptedException e) { }
            }

            // type stays -1 when nothing was taken; -1&127 is 127, which matches no case, so the
            // loop just continues. The mask keeps the low 7 bits of the type char.
            switch(type&127) {

                case 1:
                    // Char 1 of a type-1 message carries the version; Room.insertPlayer puts its
                    // VERSION there.
                    if(got.charAt(1)==owner.VERSION) owner.beginLogin(got);
                    else owner.showLoginError(3);
                    break;
                case 3: owner.processLoginInfo(got); break;
                case 9: owner.receiveNewCash(got); break;
                case 10:owner.receiveNewEntrant(got); break;
                case 11:owner.prepareForDuel(got); break;
                case 12:owner.prepareDuelWindow(got); break;
                case 15:owner.handleWinnerAndLoser(got); break;
                case 16:owner.puffOut(got); break;
                case 17:owner.smallVictory(got); break;
                case 18:owner.receiveAvatarInfo(got); break;
                case 20:replaceEncryptionKey(got); break;
                case 50:owner.prepareDuelQuestion(got); break;
                case 51:owner.reportDuelChoices(got); break;
                case 52:owner.prepareCashOutQuestion(got); break;
                case 53:owner.closeDuelWindow(got); break;

            } // switch type

        } // while

    } // run

} // class
