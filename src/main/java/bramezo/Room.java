/*
 * Runs the game room: one player slot, a doubly linked list of avatars per level, bots, pairing
 * into duels and the login exchange. processInput routes each incoming string by its first char.
 * Replies are strings whose first char is a type and whose ints are five 7-bit chars
 * (encodeInt/decodeInt). insertPlayer must run first, since it sends the session id that
 * tryToLogin expects back encrypted with the password key. After login the player gets a new
 * random key, a snapshot of all avatars, and through addMessage each later avatar announcement.
 */
package bramezo;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

class Room {
    // parameters
    final int VERSION=1;
    /**
     * allPlayers has this many slots, and every method uses slot 0.
     */
    final int MAX_PLAYERS=1;
    /**
     * Entry caps for levels 0–2; processInput and insertBot only use levels below this length,
     * though the other per-level arrays have 8 entries.
     */
    final int MAX_ENTRANTS[]={200,150,100};
    final int ENTER_COST[]={500,1000,2000,4000,8000,16000,32000,64000};
    int enterCount[]=new int[8];

    // main stuff
    Player allPlayers[];
    /**
     * Head and tail of each level's list; both are null when the level is empty.
     */
    Avatar avStart[]=new Avatar[8],avEnd[]=new Avatar[8];
    Offtier sqlTier;
    EventHandler myHandler;

    // other harnessing
    Random fastRnd;
    boolean running;
    BotThread myBotThread;

    // helper
    Vector helpVector=new Vector(50);
    
    /**
     * allPlayers is allocated before the first bots because insertBot reaches addMessage, which
     * reads slot 0; while that slot is null, bot announcements are dropped.
     */
    public Room(EventHandler handler) {
        this.myHandler=handler;
        sqlTier=new Offtier();

        allPlayers=new Player[MAX_PLAYERS];
        fastRnd=new Random(System.currentTimeMillis());

        sqlTier.cleanUpBeforeStart();

        // bot thread
        running=true; 

        // create some bots for a start
        for(int i=0;i<4;i++) insertBot();

        myBotThread=new BotThread(this);
        myBotThread.start();

    } // constructor


    /**
     * Replaces any existing player and sends a 7-char type-1 message: type, VERSION, then the
     * session id from char 2, which the client must echo, encrypted, when it logs in.
     */
    public synchronized void insertPlayer() {
        allPlayers[0]=new Player(myHandler);
        allPlayers[0].sessionID=sqlTier.getNewSessionID(allPlayers[0].globalIP);

        // prepare the answer
        char mes[]=new char[1+1+5];
        mes[0]=(char)1; mes[1]=(char)VERSION;
        encodeInt(allPlayers[0].sessionID,mes,2);
        allPlayers[0].insertPrivateMessage(new String(mes));

    } // insertPlayer

    /**
     * The caller must pass a's own level, because removeAvatar unlinks by a.level.
     */
    public void appendAvatar(Avatar a,int level) {
        // insert at end of the list
        a.before=avEnd[level];
        if(avEnd[level]!=null) avEnd[level].after=a;
        avEnd[level]=a;
        if(avStart[level]==null) avStart[level]=a;

        enterCount[level]++;
    } // appendAvatar

    /**
     * Unlinks a and repairs its level's head or tail when a sits at an end; a must be in that
     * list, or the links and count go wrong.
     */
    public void removeAvatar(Avatar a) {
        Avatar front=a.before,rear=a.after;
        if(front==null) avStart[a.level]=rear;
        else front.after=rear;
        if(rear==null) avEnd[a.level]=front;
        else rear.before=front;
        a.before=a.after=null;

        enterCount[a.level]--;
    } // removeAvatar

    public void insertBot() {
        int level;

        // Masking to 16 bits keeps the value nonnegative, so level is 0, 1 or 2.
        level=(fastRnd.nextInt()&0xffff)%3;

        if(enterCount[level]<MAX_ENTRANTS[level]) {
            // x lies in 16+18*level .. 305-18*level, narrowing by 18 on each side per level; level
            // 2 gives 52..269.
            Avatar newBot=sqlTier.newBot(ENTER_COST[level],level,
                (16+18*level+(fastRnd.nextInt()&0xffff)%(290-36*level)),
                avEnd[level]);
            appendAvatar(newBot,level);

            // Type-10 announcement of 13 chars: type, level, x, owner id 0 at chars 3–7 and game
            // id at 8–12, the same layout processInput uses for a player's entry.
            char mes[]=new char[1+4+8];
            mes[0]=(char)10; mes[1]=(char)level; mes[2]=(char)newBot.x; 
            encodeInt(0,mes,3);
            encodeInt(newBot.gameID,mes,8);
            addMessage(new String(mes));

            // find challenger
            findChallenger(newBot);
        }
    } // insertBot

    /**
     * Pairs a with the first avatar from the head of its level that has a different pID and state
     * 0, then stops; with no match nothing happens. They meet at the midpoint, clamped to
     * 33+18*level..292-18*level. The avatar further left moves 14 left of that point with true,
     * the other 13 right with false. Example at level 0: x 100 and 200 meet at 150, so a goes to
     * 136 and b to 163.
     */
    public void findChallenger(Avatar a) {
        Avatar b=avStart[a.level];
        int x;

        while(b!=null) {
            if(b.pID!=a.pID && b.state==0) {
                x=(b.x+a.x)>>1;

                if(x<33+18*b.level) x=33+18*b.level;
                else if(x>292-18*b.level) x=292-18*b.level;

                if(a.x <=x) {
                    a.prepareForDuel(x-14,true);
                    b.prepareForDuel(x+13,false);
                } else {
                    b.prepareForDuel(x-14,true);
                    a.prepareForDuel(x+13,false);
                }

                new Duel(this,a,b,ENTER_COST[a.level]).start();
                b=null;
            } else b=b.after;
        }

    } // findChallenger

    public void processInput(String mes) {
        // Every input is treated as coming from the single player, so each case expects
        // insertPlayer to have filled slot 0.
        Player p=allPlayers[0];
        int level,pos,id,i,j;
        Avatar a;

        switch(mes.charAt(0)) {
            case 1: // normal login
                tryToLogin(mes,p,true);
                break;
            case 2: // re-login
                tryToLogin(mes,p,false);
                break;
            case 18: // profile
                // Request: level at char 1, game id at chars 2–6. Reply: type 18, the id, then
                // nickname and hometown, each as a length char followed by text; a bot answers
                // with the name "Bot" and an empty hometown. Each matching avatar gets its own
                // reply.
                level=mes.charAt(1);
                id=decodeInt(mes,2);
                if(level<7) {
                    for(a=avStart[level];a!=null;a=a.after) {
                        if(a.gameID==id) {
                            Player p2=a.ownPlayer;
                            // Size is 1 type + 5 id + 2 length chars + text, so a bot's reply is
                            // 11 chars.
                            char mess2[]=new char[p2==null?11:8+p2.nickname.length()
                                +(p2.hometown==null?0:p2.hometown.length())];
                            mess2[0]=(char)18;
                            encodeInt(id,mess2,1);

                            if(p2==null) {
                                mess2[6]=3;
                                mess2[7]='B'; mess2[8]='o'; mess2[9]='t';
                                mess2[10]=0; pos=11;
                            } else {

                                // nickname
                                mess2[6]=(char)p2.nickname.length();
                                p2.nickname.getChars(0,p2.nickname.length(),mess2,7);
                                pos=6+1+p2.nickname.length();

                                // hometown
                                if(p2.hometown==null) mess2[pos++]=0;
                                else {
                                    mess2[pos++]=(char)p2.hometown.length();
                                    p2.hometown.getChars
                                        (0,p2.hometown.length(),mess2,pos);
                                    pos+=p2.hometown.length();
                                }

                            }

                            p.insertPrivateMessage(new String(mess2,0,pos));
                        } // if found target

                    } // for a
                }
                break;
            case 10: // entering avatar
                level=mes.charAt(1);

                // Counts filled entrant slots; a player may hold at most four avatars.
                i=0;
                for(j=0;j<4;j++) if(p.entrants[j]!=null) i++;

                // level must index MAX_ENTRANTS, so 0–2; newEntrant rechecks cash against its own
                // balance and may still return null.
                if(i<4 && level<MAX_ENTRANTS.length && p.cash>=ENTER_COST[level] && enterCount[level]<MAX_ENTRANTS[level]) {
                    Avatar newAvatar=sqlTier.newEntrant(p,ENTER_COST[level],level,
                        (16+18*level+(fastRnd.nextInt()&0xffff)%(290-36*level)),
                        avEnd[level]);

                    // got one
                    if(newAvatar!=null) {
                        appendAvatar(newAvatar,level);

                        // insert at first free spot
                        for(j=0;j<4 && p.entrants[j]!=null;j++);
                        if(j<4) p.entrants[j]=newAvatar;

                        // prepare and send
                        char mes2[]=new char[1+4+8];
                        mes2[0]=(char)10; mes2[1]=(char)level; mes2[2]=(char)newAvatar.x; 
                        encodeInt(p.ID,mes2,3);
                        encodeInt(newAvatar.gameID,mes2,8);
                        addMessage(new String(mes2));

                        // adjust cash
                        char mess3[]=new char[6];
                        // Type-9 cash update, the same layout Offtier.cashOut sends.
                        mess3[0]=9; encodeInt(p.cash,mess3,1);
                        p.insertPrivateMessage(new String(mess3));

                        // find challenger
                        findChallenger(newAvatar);

                    } // if got one
                } // if may have avatar

                break;
            case 50: // accept answer to a pop-up thing
                // Duel id at chars 1–5, then 8 encrypted chars at 6–13 holding the two choice
                // values; every duel slot with that id receives them.
                id=decodeInt(mes,1);
                for(pos=0;pos<4;pos++) {
                    if(p.myDuels[pos]!=null && p.myDuels[pos].duelID==id) {
                        int defence[]=new int[2];
                        p.decrypt(mes,6,defence);
                        p.myDuels[pos].receiveChoice(p,defence[0],defence[1]);
                    }
                } // corresponding duel
                break;
        } // switch type

    } // processInput

    /**
     * Login proof: id at chars 1–5, then chars 6–13 encrypted with the player's key, which must
     * decrypt to the session id from insertPlayer and the same id. A first login builds the key
     * from the stored password; a re-login asks sqlTier for the saved key. A mismatch sends a
     * one-char type-2 reply and leaves the player logged out, and a player already logged in is
     * ignored.
     */
    public synchronized void tryToLogin(String connMes,Player p,boolean noEncryption) {
        int info[]=new int[2];
        int newKey[]=new int[4];
        int ID,i,j;
        Avatar a;
        char mes[]=new char[1+8+8],mess2[]=new char[5];
        StringBuffer prepare=new StringBuffer(300);

        if(p.loggedIn) return;

        ID=decodeInt(connMes,1);

        if(noEncryption) p.buildEncryptionKey
            (sqlTier.getPassword(ID));
        else sqlTier.obtainEncryption(ID,p.encryptionKey);

        // decrypt the data
        p.decrypt(connMes,6,info);

        if(info[0]!=p.sessionID || info[1]!=ID) {
            p.insertPrivateMessage("\2");
            return;
        }


        // ok, seems ID is the real! Let's go on
        p.ID=ID;

        // the new session key must not be predictable
        SecureRandom keyRnd=new SecureRandom();
        newKey[0]=keyRnd.nextInt()&0x7fffffff;
        for(j=1;j<4;j++) newKey[j]=keyRnd.nextInt();

        mes[0]=(char)20;
        // The new key is encrypted with the old key before being installed, and the client's
        // replaceEncryptionKey decodes it with its old key, so these steps must stay in this
        // order.
        p.encrypt(newKey[0],newKey[1],mes,1);
        p.encrypt(newKey[2],newKey[3],mes,9);

        // build the new encryption key
        for(j=0;j<4;j++) p.encryptionKey[j]=newKey[j];

        p.insertPrivateMessage(new String(mes));
        sqlTier.replaceEncryption(ID,p.encryptionKey);

        // load the avatar data
        sqlTier.fillInPlayerData(p,ID);

        // message 3 - payload: cash + x + what + type+ID + x+...+x(0)
        prepare.append((char)3);

        // cash, max entrants
        encodeInt(p.cash,mess2,0); prepare.append(mess2);
        // Three entry caps, one char each: 200, 150, 100.
        for(j=0;j<3;j++) prepare.append((char)MAX_ENTRANTS[j]);

        // avatars and x-pos
        for(i=0;i<7;i++) {
            // Each listed avatar on levels 0–6 adds 8 chars: x; level plus 1 when movingUp and
            // plus 8 when this player owns it; state plus 8 when toTheLeft; and the game id.
            // Example: an own level-1 avatar moving up sends 10.
            for(a=avStart[i];a!=null;a=a.after) {
                if(!a.removed) {
                    prepare.append((char)a.x);

                    j=i;
                    if(a.movingUp) j++;
                    if(a.pID==ID) j+=8;
                    prepare.append((char)j);

                    j=a.state;
                    if(a.toTheLeft) j+=8;
                    prepare.append((char)j);

                    // gameID
                    encodeInt(a.gameID,mess2,0); prepare.append(mess2);
                }
            }
        }

        // A zero char ends the avatar list.
        prepare.append((char)0);

        // send off the rest
        p.insertPrivateMessage(prepare.toString());

        // login was successfull
        p.loggedIn=true;
    } // tryToLogin
    
    /**
     * Writes the low 35 bits of q as five 7-bit chars, highest first; for example 25000 becomes 0,
     * 0, 1, 67, 40, since 1*16384+67*128+40 = 25000.
     */
    public void encodeInt(int q,char dest[],int destS) {
        int z=q;
        for(int x=4;x>=0;x--) {
            dest[destS+x]=(char)(z&127);
            z>>=7;
        }
    }

    /**
     * Inverse of encodeInt: shifting five 7-bit groups into an int drops the top three bits of the
     * first, so any int, negative ones included, comes back exactly; each char must be below 128.
     */
    public int decodeInt(String source,int srcS) {
        int z=0;

        for(int y=0;y<5;y++) z=(z<<7)+source.charAt(srcS+y);

        return z;
    }

    /**
     * Broadcasts reach the handler only while a player is logged in; otherwise they are dropped.
     */
    void addMessage(String mes) {
        if(allPlayers[0]!=null && allPlayers[0].loggedIn) 
            myHandler.mesBuf.addElement(mes);
    } // addMessage

    /**
     * Clears the flag the constructor set before starting BotThread.
     */
    public void shutDown() { running=false; }
} // class
