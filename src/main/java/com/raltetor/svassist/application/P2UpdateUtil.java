/*
 * Runs a p2 software update. It optionally loads the metadata and artifact repositories at a given
 * site. It then resolves an `UpdateOperation` and runs its provisioning job, mapping each outcome
 * to an `IStatus`. The plugin ids and messages for these statuses come from the `messages` table,
 * filled at class initialization by two chunked decode loops. It also reads the arguments stored
 * by `DoThreadLoader` to decide the final status after provisioning.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcLog;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class P2UpdateUtil 
{
	/**
	 * Eight entries; the second decode loop continues at the index where the first one stopped.
	 */
	private static final String[] messages;
	  
	static
	{
		int index = 0;
		String[] strings = new String[8];
		
		// each chunk is preceded by its length, the first length is given separately
		String data = "";
		int datalen = data.length();
		// The length is a char used as an int, so '3' means a 51-char chunk, read from indices 0
		// to 50. The next length char then sits at index 51, and `i++` skips past it before the
		// next substring.
		char chunkLength = '3';
		int i = -1;
		while (true)
		{
			i++;
			strings[index++] = decodeString(41, toCharArrayXor(data.substring(i, i + chunkLength)));
			// The loop ends once the index of the next length char reaches the data length, so the
			// data must end exactly after a chunk.
			if ((i += chunkLength) >= datalen)
				break;
			chunkLength = data.charAt(i);
		}
		
		data = "";
		datalen = data.length();
		chunkLength = '\u001f';
		i = -1;
		while (true)
		{
			i++;
			strings[index++] = decodeString(93, toCharArrayXor(data.substring(i, i + chunkLength)));
			if ((i += chunkLength) >= datalen)
				break;
			chunkLength = data.charAt(i);
		}
		
		messages = strings;
	}
	
	/**
	 * Returns an `ERROR` status if a repository manager service is missing, or the exception's
	 * status if loading fails. A nothing-to-update resolution is returned as is. A cancel becomes
	 * `CANCEL`, and otherwise the status comes from provisioning or the rules below.
	 */
	static IStatus runUpdate(IProvisioningAgent agent, IProgressMonitor monitor, URI updateSite)
	{
		String[] arguments = DoThreadLoader.getArguments();
		
	    // A null site skips explicit repository loading and goes straight to resolution.
	    if (updateSite != null) 
	    {
	        IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
	        if (manager == null) 
	        {
	            return new Status(IStatus.ERROR, messages[4], messages[1]);
	        }
	        IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
	        if (artifactManager == null) 
	        {
	            return new Status(IStatus.ERROR, messages[6], messages[3]);
	        }
	        try 
	        {
	        	// Both loads use their own `NullProgressMonitor`, so they consume none of the
	        	// caller's monitor; the first `ProvisionException` is logged and its status
	        	// returned.
	        	manager.loadRepository(updateSite, new NullProgressMonitor());
	        	artifactManager.loadRepository(updateSite, new NullProgressMonitor());
	        } 
	        catch (ProvisionException e) 
	        {
	        	EcLog.exception(e); 
	        	return e.getStatus();
	        }
	    }
	    ProvisioningSession session = new ProvisioningSession(agent);
	    UpdateOperation operation = new UpdateOperation(session);
	    // perform resolution only
	    SubMonitor sub = SubMonitor.convert(monitor, messages[0], 200);
	    IStatus status = operation.resolveModal(sub.newChild(100));

	    // Checked by code before severity, so this result is returned unchanged.
	    if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE)
	    {
	    	return(status);
	    }
	    
	    if (status.getSeverity() == IStatus.CANCEL)
	    {
	        return(new Status(IStatus.CANCEL, messages[6], messages[2]));
	    }

	    // An `ERROR` from resolution skips provisioning and is returned as is.
	    if (status.getSeverity() != IStatus.ERROR) 
	    {
	        ProvisioningJob provisioningJob = operation.getProvisioningJob(null);
	        if (provisioningJob != null) 
	        {
	            status = provisioningJob.runModal(sub.newChild(100));
	            
	            // When `DoThreadLoader` arguments were set, the provisioning result is replaced by
	            // an `ERROR` carrying `messages[7]`, whatever it was.
	            if (arguments != null)
	            {
	            	status = new Status(IStatus.ERROR, messages[6], messages[7]);
	            }
	        } 
	        else 
	        {
	        	// With no provisioning job to run, the same `ERROR` with `messages[7]` is
	        	// produced.
	        	status = new Status(IStatus.ERROR, messages[6], messages[7]);
	        }
	        
	        // A cancel during provisioning is reported with `messages[5]`, distinct from the
	        // resolution cancel's `messages[2]`.
	        if (status.getSeverity() == IStatus.CANCEL) 
	        {
	        	return(new Status(IStatus.CANCEL, messages[6], messages[5]));
	        }
	    }
	    return status;
	}
	
	private static char[] toCharArrayXor(String s) {
		char chars[] = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 118;
		}
		return chars;
	}
	
	/**
	 * XORs each char in place with key XOR a constant chosen by index mod 7; with key 41, index 0
	 * uses 41^82 = 123.
	 */
	private static String decodeString(int key, char[] chars) {
		char[] c = chars;
		for (int i = 0, il = c.length; i < il; i++) {
			switch (i % 7) {
				case 0: 
					c[i] ^= key ^ 82;
					break;
				
				case 1: 
					c[i] ^= key ^ 12;
					break;
					
				case 2: 
					c[i] ^= key ^ 8;
					break;
					
				case 3: 
					c[i] ^= key ^ 83;
					break;
					
				case 4: 
					c[i] ^= key ^ 29;
					break;
					
				case 5: 
					c[i] ^= key ^ 56;
					break;
					
				default: 
					c[i] ^= key ^ 118;
					break;
			}
		}
		return new java.lang.String(c).intern();
	}
}
