package cn.torbenia.crypto;

/**
 * this exception is thrown if a buffer that is meant to have output
 * copied into it turns out to be too short.
 * 
 * 本异常是在给定的用以放置结果的数组对象太小的情况下抛出的
 */
public class OutputLengthException
    extends DataLengthException
{
    public OutputLengthException(
        String msg)
    {
        super(msg);
    }
}
