/*
 * Keeps a fixed-size high-score table in memory and in record 1 of a record store named by gameId,
 * and can sync it with a remote score server over HTTP. The constructor fills defaults, then
 * either loads record 1 or writes the defaults as the first record; addScore inserts in memory and
 * rewrites record 1. submit runs SubmitThread, which sends the first unconfirmed entry in a GET
 * query string and replaces ranks with the name and score lines of the reply. It then marks those
 * ranks confirmed and saves them through addScore(0, ""). The static idle flag is false while a
 * submission runs, and all instances share requestUrl and postData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class ScoreTable
{
        /**
         * The scores, names and confirmed arrays are parallel; index 0 is the best rank, and they
         * always move together.
         */
        int[] scores;
        String[] names;
        
        /**
         * confirmed[i] is set true only after a server reply filled that rank. A new local entry
         * starts false, which makes it a candidate to be sent.
         */
        private boolean[] confirmed;

        /**
         * Names the record store and is sent as the game parameter.
         */
        private String gameId;
        /**
         * Length of the three arrays and the number of entries read or written per record.
         */
        private int maxScores;
        
        private static String serverUrl = "http://highscores.example/cgi-bin/hiScoreJ.cgi";
        
        private static String requestUrl, postData;
        
        /**
         * Cleared at the start of SubmitThread.run and set again in its finally block, so it is
         * false only while a request runs.
         */
        public static boolean idle = true;
        
        private SubmitThread submitThread;
        
        public static boolean debugMode = false;
        
        public ScoreTable(final int maxScores, final String gameId, final String defaultName) 
        {
                this.maxScores = maxScores;
                this.gameId = gameId;
                
                scores = new int[this.maxScores];
                names = new String[this.maxScores];
                
                confirmed = new boolean[this.maxScores];
                
                // Defaults are filled first, so if loading fails every rank keeps score 0,
                // defaultName and an unconfirmed flag.
                for(int i=0; i<this.maxScores; i++) 
                {
                        scores[i] = 0;
                        names[i] = defaultName;
                        
                        confirmed[i] = false;
                }
                
                RecordStore recStore = null;
                try 
                {
                        recStore = RecordStore.openRecordStore(gameId, true);

                        // Record IDs start at 1, so a next ID above 1 means a record has been
                        // added before and record 1 holds the table; otherwise the store is fresh.
                        if(recStore.getNextRecordID() > 1) 
                        {
                                final byte[] bytes = recStore.getRecord(1);
                                
                                final DataInputStream statsIn = new DataInputStream(new ByteArrayInputStream(bytes));
                                
                                // Record layout, per rank from best down: an int score, a
                                // modified-UTF-8 name, then the confirmed flag. A record holding
                                // fewer ranks than maxScores throws at the end of its data, and
                                // the empty catch leaves the remaining ranks at their defaults.
                                for(int i=0; i<this.maxScores; i++) 
                                {
                                        scores[i] = statsIn.readInt();
                                        names[i] = statsIn.readUTF();
                                        
                                        confirmed[i] = statsIn.readBoolean();
                                }
                                
                                statsIn.close();
                          }
                          else 
                          {
                                final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                                final DataOutputStream statsOut = new DataOutputStream(bOut);
                                
                                for(int i=0; i<this.maxScores; i++) 
                                {
                                        statsOut.writeInt(scores[i]);
                                        statsOut.writeUTF(names[i]);
                                        
                                        statsOut.writeBoolean(confirmed[i]);
                                }

                                statsOut.close();
                                
                                final byte[] bytes = bOut.toByteArray();
                                // On a fresh store this first addRecord gets ID 1, the ID that
                                // addScore rewrites later.
                                recStore.addRecord(bytes, 0, bytes.length);
                          }
                }
                catch(final Exception e) 
                {
                }
                finally
                {
                        // Closing in finally runs whether or not loading succeeded.
                        try { if(recStore != null) recStore.closeRecordStore(); } catch(final Exception x) {}
                }
        }
        
        public int getScore(final int rank)
        {
                // rank is zero-based; values outside 0..maxScores-1 throw
                // ArrayIndexOutOfBoundsException.
                return scores[rank];
        }
        
        public String getName(final int rank)
        {
                return names[rank];
        }
        
        /**
         * Puts the score above the first entry it strictly beats, pushes lower ranks down one
         * place and drops the last. Equal scores keep the older entry higher. For example, adding
         * 50 to 90,50,20 gives 90,50,50 with the new entry at rank 2. The new entry starts as not
         * confirmed. Scores of zero or less change nothing, but the table is still written back to
         * storage.
         */
        public void addScore(final int score, final String name)
        {
                if(score > 0) for(int i=0; i<maxScores; i++) 
                {
                        if(scores[i] < score) 
                  {
                                // Shifting from the bottom up copies each entry before it is
                                // overwritten, and the last entry falls off.
                                for(int j=maxScores-1; j>i; j--) 
                        {
                                        scores[j] = scores[j-1];
                                        names[j] = names[j-1];
                                        
                                        confirmed[j] = confirmed[j-1];
                                }

                                scores[i] = score;
                                names[i] = name;
                                
                                confirmed[i] = false;

                                break;
                          }
                 }

                try 
                {
                        // Rewrites record 1 with the whole table in the constructor's layout, so
                        // it relies on the record the constructor created. Storage errors are
                        // swallowed, and the in-memory change stays.
                        final RecordStore recStore = RecordStore.openRecordStore(gameId, true);
                        
                        for(int i=0; i<maxScores; i++) 
                        {
                                final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                                final DataOutputStream statsOut = new DataOutputStream(bOut);

                                for(i=0; i<maxScores; i++) 
                                {
                                        statsOut.writeInt(scores[i]);
                                        statsOut.writeUTF(names[i]);
                                        
                                        statsOut.writeBoolean(confirmed[i]);
                                }

                                statsOut.close();
                                
                                final byte[] bytes = bOut.toByteArray();
                                recStore.setRecord(1, bytes, 0, bytes.length);
                        }
                        
                        recStore.closeRecordStore();
                }
                catch(final Exception e) 
                {
                }
        }
        
        /**
         * Percent-escapes every character outside the listed set, using lowercase hex. For
         * example, a space becomes %20 and 'é' becomes %e9. Characters below 0x10 get a leading
         * zero, such as %09.
         */
        private String encode(final String input) 
        {
                final String standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890.-*_";
                final StringBuffer encoded = new StringBuffer("");
                
                for(int i=0; i<input.length(); i++) 
                {
                        final char ch = input.charAt(i);
                        
                        // Integer.toHexString adds no padding beyond the one zero, so characters
                        // above 0xff give three or four hex digits, for example %100 for U+0100.
                        if(standard.indexOf(ch) > -1) encoded.append(ch); //-- Put the standard characters in as they are --//
                        else encoded.append("%" + ((ch < 0x10)?"0":"") + Integer.toHexString(ch)); //-- Encode the character with a % sign instead --//
                }
                
                return encoded.toString();
        }
        
        public void submit()
        {
                // Returns at once while the request runs on a new thread; idle can be polled to
                // see when it is done. Each call starts another thread.
                submitThread = new SubmitThread(this);
                submitThread.start();
        }
        
        private static class SubmitThread extends Thread
        {
                private final ScoreTable scoreTable;
                
                private SubmitThread(final ScoreTable scoreTable)
                {
                        this.scoreTable = scoreTable;
                }
                
                public void run()
                {
                        idle = false;
                        
                        // n numbers the query parameters, and p marks the end of the last parsed
                        // reply line; starting p at -1 makes the first name begin at index 0.
                        int n = 0, p = -1;
                        
                        postData = "";
                        
                        //-- Only the first score not yet confirmed by the server is sent --//
                        for(int i=0; i<scoreTable.maxScores; i++) 
                        {
                                if(!scoreTable.confirmed[i]) 
                                {
                                        // For score 120 under the name "Ann B" this appends
                                        // &score0=120&name0=Ann%20B. When every rank is confirmed
                                        // nothing is added, and the request carries only game and
                                        // maxScores.
                                        postData += "&score" + n + "=" + scoreTable.scores[i] + "&name" + (n++) + "=" + scoreTable.encode(scoreTable.names[i]);
                                        
                                        break;
                                }
                         }
                         
                        // The query is serverUrl, then ?game=<gameId>&maxScores=<maxScores>, then
                        // postData, all sent as a GET.
                        requestUrl = serverUrl + "?game=" + scoreTable.gameId + "&maxScores=" + scoreTable.maxScores + postData;

                        HttpConnection http = null;
                        InputStream is = null;

                        try 
                        {
                                http = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE);

                                http.setRequestProperty("User-Agent", "Game Client V0.1");
                                
                                http.setRequestMethod(HttpConnection.GET);
                                
                                is = http.openInputStream();

                                if(http.getResponseCode() == HttpConnection.HTTP_OK) 
                                {
                                        // getLength returns -1 when the server sends no length,
                                        // which leads to the byte-by-byte branch that reads to the
                                        // end of the stream.
                                        int length = (int)http.getLength();
                                        byte[] data;
                          
                                        if(length > 0) 
                                        {
                                                data = new byte[length];
                                                // Reads until the whole length has arrived, over
                                                // as many network chunks as it takes.
                                                new DataInputStream(is).readFully(data);
                                        }
                                        else
                                        {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                int ch;

                                                while((ch = is.read()) != -1) 
                                                {
                                                        baos.write(ch);
                                                }
                                                data = baos.toByteArray();
                                        }

                                        // Bytes become text using the platform's default encoding.
                                        String loadBuffer = new String(data);

                                        //-- The reply holds a name line followed by a score line for each rank --//
                                        for(int index=0; index<scoreTable.maxScores; index++) 
                                        {
                                                // Example: a reply "Ann\n120\nBo\n90\n" sets rank 0
                                                // to Ann with 120 and rank 1 to Bo with 90, both
                                                // confirmed. Parsing stops at the first name without
                                                // a complete score line, and later ranks keep their
                                                // old name, score and flag.
                                                final int nameEnd = loadBuffer.indexOf("\n", p+1);
                                                if(nameEnd == -1) break;
                                                
                                                final int scoreEnd = loadBuffer.indexOf("\n", nameEnd+1);

                                                if(scoreEnd == -1) break;
                                                
                                                scoreTable.names[index] = loadBuffer.substring(p + 1, nameEnd);
                                                
                                                try 
                                                {
                                                        scoreTable.scores[index] = Integer.parseInt(loadBuffer.substring(nameEnd + 1, scoreEnd));
                                                }
                                                catch(NumberFormatException e) 
                                                {
                                                        // A score line that does not parse becomes 0, but
                                                        // the rank is still marked confirmed.
                                                        scoreTable.scores[index] = 0;
                                                }
                                                
                                                scoreTable.confirmed[index] = true;
                                                
                                                p = scoreEnd;
                                         }
                                         
                                         // A zero score inserts nothing, so this call only writes
                                         // the server's table to the record store.
                                         scoreTable.addScore(0, "");
                                }
                        }
                        catch(final Throwable t) 
                        {
                        }
                        finally
                        {
                                // After a clean finish or a failure alike, what was opened is
                                // closed and idle is set back to true.
                                try { if(is != null) is.close(); } catch(final Exception e) {}
                                try { if(http != null) http.close(); } catch(final Exception e) {}
                                idle = true;
                        }
                }
        }
}
