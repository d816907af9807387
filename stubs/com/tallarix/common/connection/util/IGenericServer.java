// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.connection.util;

public interface IGenericServer {
	void setProcessor(GenericConnection.ICommandProcessor processor);

	void start();

	boolean isStarted();

	void destroyConnection();
}
