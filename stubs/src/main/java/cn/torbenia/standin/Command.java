/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

/** One HSM command of the stand-in, registered under its 2-char code in HsmStandIn. */
public interface Command {
	/**
	 * Does the command on the request's fields and adds the answer's fields to rsp.
	 * @return the error code, HsmStandIn.OK ("00") on success; any other code drops rsp
	 * @throws Exception a malformed request (answered with HsmStandIn.ERR_INPUT)
	 */
	String run(HsmStandIn hsm, Fields req, Fields rsp) throws Exception;
}
