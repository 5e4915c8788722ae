package pcloud.transfer;

import pcloud.signin.SignInManager;

public final class TransferWorker implements Runnable
	{
	private ExternalTransmitThread owner;
	private int start;
	private int end;

	private TransferWorker(final ExternalTransmitThread transmitThread, final int start, final int end)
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
				TransferRequest req = owner.pendingFiles.take();
				owner.updateSessionForFile(i, req);
				ExternalTransmitThread.logger.info(
						new StringBuilder("## ExternalStorage transmission fileName - ").append(req.getCookie()).toString());
				boolean sucess = false;
				if(req.getProvider().equals("UploadFile"))
					{
					if(req.getUserId().equals("PUT"))
						sucess = owner.performPut(req);
					else if(req.getUserId().equals("POST"))
						sucess = owner.performPost(req);
					else
						{
						ExternalTransmitThread.logger.error(
								new StringBuilder(
										"Command is Upload but method is not put or post :").append(req.getUserId()).toString());
						owner.updateSessionStatus("STOPPED", "ETC", "-800012");
						}
					}
				else if(req.getProvider().equals("DownloadFile"))
					{
					if(req.getUserId().equals("GET"))
						sucess = owner.performGet(req);
					else
						{
						ExternalTransmitThread.logger.error(
								new StringBuilder(
										"Command is Download but method is not get : ").append(req.getUserId()).toString());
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
