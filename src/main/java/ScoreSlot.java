/**
 * One player of the running session: the points over the session's events so far, and the
 * current event's result.
 */
public class ScoreSlot {
    public String name;
    // points over the session's events so far
    public int score;
    // points of the current event
    public int extra;
    // the current event's result: milliseconds, or hundredths of a metre in the throw
    public int time;
    // the result as text, such as "45.12" or "22,67m"
    public String note;

    public ScoreSlot(String name) {
        this(name, 0, 0, 0, "");
    }

    public ScoreSlot(String name, int score, int extra, int time, String note) {
        this.name = name;
        this.score = score;
        this.extra = extra;
        this.time = time;
        this.note = note;
    }

    public ScoreSlot(ScoreSlot other) {
        this(other.name, other.score, other.extra, other.time, other.note);
    }

    /**
     * Stores an attempt. In the events with several attempts the one with more points stands.
     */
    public void setResult(int result, int points, String text) {
        if (points >= extra) {
            time = result;
            extra = points;
            note = text;
        }
    }

    /**
     * Ends the player's event: its points go to the total once.
     */
    public void clear() {
        score += extra;
        extra = 0;
    }
}
