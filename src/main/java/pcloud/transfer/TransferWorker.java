/*
 * Runs one slice of a transfer session for an ExternalTransmitThread. For each slot from start up
 * to end (exclusive), it takes the next request from the owner's pendingFiles, records it in the
 * session under that slot, and sends it by scheme and method: UploadFile with PUT or POST, or
 * DownloadFile with GET. The first failure or unsupported combination ends the run, and an
 * unsupported one first marks the session STOPPED with a code. Power saving is disabled for the
 * whole run and restored in finally, even after an exception or interrupt.
 */
package pcloud.transfer;

import pcloud.signin.SignInManager;

public final class TransferWorker implements Runnable
	{
	private ExternalTransmitThread owner;
	private int start;
	private int end;

	TransferWorker(final ExternalTransmitThread transmitThread, final int start, final int end)
		{
		this.start = 0;
		this.end = 0;
		this.owner = transmitThread;
		this.start = start;
		this.end = end;
		}
	@Override
	public final void run()
		{
		ExternalTransmitThread.logger.info("ExternalStorage transmission starts");
		try
			{
			SignInManager.disablePowerSave();
			for(int i = start; i < end; i++)
				{
				// take can wait for a request; an interrupt there ends the run without logging.
				TransferRequest req = (TransferRequest) owner.pendingFiles.take();
				owner.updateSessionForFile(i, req);
				ExternalTransmitThread.logger.info(
						new StringBuilder("## ExternalStorage transmission fileName - ").append(req.getCookie()).toString());
				boolean sucess = false;
				if(req.getScheme().equals("UploadFile"))
					{
					if(req.getDomain().equals("PUT"))
						sucess = ExternalTransmitThread.runPut(owner, req);
					else if(req.getDomain().equals("POST"))
						sucess = ExternalTransmitThread.runPost(owner, req);
					else
						{
						ExternalTransmitThread.logger.error(
								new StringBuilder(
										"Command is Upload but method is not put or post :").append(req.getDomain()).toString());
						owner.updateSessionStatus("STOPPED", "ETC", "-800012");
						}
					}
				else if(req.getScheme().equals("DownloadFile"))
					{
					if(req.getDomain().equals("GET"))
						sucess = owner.performGet(req);
					else
						{
						ExternalTransmitThread.logger.error(
								new StringBuilder(
										"Command is Download but method is not get : ").append(req.getDomain()).toString());
						owner.updateSessionStatus("STOPPED", "ETC", "-80001C");
						}
					}
				else
					{
					owner.updateSessionStatus("STOPPED", "ETC", "-80001D");
					}
				if(!sucess)
					{
					ExternalTransmitThread.logger.error("performTransmit error...");
					break;
					}
				}
			} 
		catch (InterruptedException e) 
			{
			} 
		catch (Exception e) 
			{
			ExternalTransmitThread.logger.error(e.getMessage(), e);
			} 
		finally
			{
			SignInManager.enablePowerSave();
			}
		}

	TransferWorker(ExternalTransmitThread transmitThread, int start, int end, byte accessMarker) 
		{
		this(transmitThread, start, end);
		}
	}
