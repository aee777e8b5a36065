package cn.fensadex.utility;

/**
 * Receiver told when a synchronized command completes; command identifies it.
 */
public interface ISynchroResult
{
    //on synchro result event
    void OnSynchroResult(int command);

}
