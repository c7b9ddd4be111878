package cz.evdalio.eunicapp.customclasses;

/**
 * A runnable holding the position and id of a list selection.
 */
public class DrawerRunnable implements Runnable {
    /**
     * run does nothing. Instances only carry a list position and id, which the package and
     * subclasses can read.
     */
    private int position;
    private long id;
    public DrawerRunnable(int position, long id){
        this.position = position;
        this.id = id;
    }
    protected int getPosition(){return position;}
    protected long getId(){return id;}
    public void setPosition(int position){this.position = position;}
    public void setId(long id){this.id = id;}
    @Override
    public void run() {}
}
