package de.galvirix.tv.control.util;

/**
 * Pairs a remote channel with its match distance from getSortedKeys.
 */
public class TempItem implements Comparable<TempItem>
{

    private double dist = 0;
    private TVChannel channel = null;

    public TempItem(double dist, TVChannel cha)
    {
        this.dist = dist;
        this.channel = cha;
    }

    public double getDist() {
        return dist;
    }

    public TVChannel getCha() {
        return channel;
    }

    /**
     * Orders by ascending distance, so sorting puts the closest match first, and equal distances
     * compare as 0.
     */
    @Override
    public int compareTo(TempItem tempItem) {
        double leftDist = this.dist;
        double rightDist = tempItem.dist;
        return (leftDist>rightDist) ? 1 : (leftDist<rightDist) ? -1 : 0;
    }
}
