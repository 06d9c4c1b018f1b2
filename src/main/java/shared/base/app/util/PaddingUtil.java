package shared.base.app.util;

public class PaddingUtil
{
    /** length rounded up to a multiple of block. */
    public static int paddedLength(int block, int length)
    {
        // block must be above 0. For example, block 16 gives 20 -> 32, 32 -> 32 and 0 -> 0.
        return (length + block - 1) / block * block;
    }
}
