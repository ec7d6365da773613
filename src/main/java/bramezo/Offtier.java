/*
 * Keeps in-memory counters for session, game and duel ids, plus one cash balance that it copies
 * into the player whenever it changes. Room calls newEntrant to charge an entry, cashOut to refund
 * it and report the new balance, and the id methods to number sessions and duels. getPassword and
 * fillInPlayerData return fixed values, and several hooks have empty bodies.
 */
package bramezo;

class Offtier {
    // self-control
    int gameCounter,sessionCounter,duelCounter;
    int cash;

    /**
     * Same values as Room.ENTER_COST, so a refund is based on what was charged for the level.
     */
    final int ENTER_COST[]={500,1000,2000,4000,8000,16000,32000,64000};

    Offtier() {
        duelCounter=1;
        gameCounter=1;
        sessionCounter=1; cash=25000;
    } // constructor

    public void cleanUpBeforeStart() { }

    /**
     * remoteIP is ignored; ids count up from 1, and synchronized gives concurrent callers distinct
     * values.
     */
    public synchronized int getNewSessionID(int remoteIP) {
        return sessionCounter++;
    } /* session id */

    /**
     * Creates an avatar with the next game id and charges enterCost only when this tier's cash
     * covers it; otherwise it returns null and uses no id. In both cases newbie.cash ends equal to
     * this tier's cash, so the subtraction from newbie.cash is overwritten, while the one from
     * result stays.
     */
    public Avatar newEntrant(Player newbie,int enterCost,int level,int x,Avatar after) {
        Avatar newAvatar=null;

        if(cash>=enterCost) {
            cash-=enterCost;

            int id=gameCounter++;

            newAvatar=new Avatar(id,newbie,level,x,after);
            newbie.cash-=enterCost; newbie.result-=enterCost;
        }

        newbie.cash=cash;

        return newAvatar;
    } // newEntrant

    /**
     * Bots are not charged: enterCost is unused and the avatar gets a null player, but a game id
     * is always used up.
     */
    public Avatar newBot(int enterCost,int level,int x,Avatar after) {
        Avatar newChallenger=null;

        int id=gameCounter++;

        newChallenger=new Avatar(id,null,level,x,after);

        return newChallenger;
    } // newBot

    public synchronized int getNewDuelID(int gameID,int playerID1,int playerID2) {
        return duelCounter++;
    } // getNewDuelID

    public void duelFinished(int duelID,int playerID1,int playerID2,int cash1,int cash2,int id) {
    } // duelFinished

    /**
     * Refunds the entry cost of a's level minus a rake of cost/50 on levels above 0: level 2
     * returns 2000-40=1960, level 0 the full 500. It then sends a type-9 message with the new
     * balance as five 7-bit chars, low bits last, frees the player's entrant slot holding a, and
     * clears a.owner. Nothing happens when p is null.
     */
    public void cashOut(Avatar a,Player p) {
        int rake=0;

        if(p!=null) {
            int i=ENTER_COST[a.level];
            if(a.level>0) rake=i/50;
            i-=rake;

            cash+=i; p.cash=cash; p.rake+=rake; p.result+=i;
            char mes[]=new char[6];
            mes[0]=(char)9;
            i=p.cash;
            for(int j=5;j>=1;j--) {
                mes[j]=(char)(i&127);
                i>>=7;
            }
            p.insertPrivateMessage(new String(mes));

            // take off the entrant
            for(int j=0;j<4;j++) 
                if(p.entrants[j]==a) 
                    p.entrants[j]=null;

            a.owner=null;

        } // if p!=null

    } // cashOut 


    public void fillInPlayerData(Player p,int ID) {
        p.nickname="TestPlayer";
        p.hometown="";
        p.cash=cash;
    } // fillInPlayerData

    public void obtainEncryption(int playerID,int encryption[]) {
    } // obtainEncryption

    public void replaceEncryption(int playerID,int newKey[]) {
    } // replaceEncryption

    public String getPassword(int playerID) {
        return "TestPassword";
    } // getPassword

    public void logoutPlayer(Player p) { }
} // sql
