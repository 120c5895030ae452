/*
 * Attaches an interface to a named path on the border router of the model's IWAN domain.
 * performChange acts only when four conditions hold: the model has an IWAN domain, that domain's
 * name equals domainName, the domain has a border router, and the model has the named interface.
 * It then rebuilds the domain entity with the same name, VRF and master controllers and with the
 * border router returned by addInterfaceToPath, and stores it via setIwanDomainEntity. In every
 * other case the model passed in is returned unchanged.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AddIwanDomainInterfacePathOp implements ChangeOp {
	private final String domainName;
	private final String interfaceName;
	private final String path;
	
	public AddIwanDomainInterfacePathOp(final String domainName, final String interfaceName, final String path)
	{
		ValidationUtils.checkNull(domainName, "domainName cannot be null!");
		ValidationUtils.checkNull(interfaceName, "interfaceName cannot be null!");
		ValidationUtils.checkNull(path, "path cannot be null!");
		// Besides the null check, path must also pass ValidationUtils.checkEmptyString, while
		// domainName and interfaceName get only the null check.
		ValidationUtils.checkEmptyString(path);
		
		this.domainName = domainName;
		this.interfaceName = interfaceName;
		this.path = path;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model)
	{
		final IwanDomainEntity existingDomainEntity = model.getIwanDomainEntity();
		if (existingDomainEntity != null)
		{
			//must be the same domain name
			if (existingDomainEntity.getName().equals(this.domainName))
			{
				//Must have a defined border router
				if (existingDomainEntity.hasBorderRouter())
				{
					if(model.hasInterface(this.interfaceName))
					{
						return model.setIwanDomainEntity(new IwanDomainEntity(
																				existingDomainEntity.getName(),
																				existingDomainEntity.getVrf(),
																				existingDomainEntity.getMasterControllerHub(),
																				existingDomainEntity.getMasterControllerBranch(),
																				existingDomainEntity.getBorderRouter().addInterfaceToPath(interfaceName, path)

																				));
					}
				}
			}
		}
		
		// Reached when any guard fails. For example, if the model's domain has a different name,
		// the op is a no-op rather than an error.
		return model;
	}
	
	@Override
	public String toString() {
		return "AddIwanDomainInterfacePathOp[domainName="+this.domainName+", interfaceName="+this.interfaceName+", path="+this.path+"]";
	}
	
	@Override
	  public boolean equals(final Object o) {
	    if (this == o) return true;
	    if (!(o instanceof AddIwanDomainInterfacePathOp)) return false;
	    AddIwanDomainInterfacePathOp op = (AddIwanDomainInterfacePathOp)o;
	    return Objects.equals(this.domainName, op.domainName) && 
	    		Objects.equals(this.interfaceName, op.interfaceName) &&
	    		Objects.equals(this.path, op.path);
	  }

	  @Override public int hashCode() {
		    // XORs the hashes of the same three fields that equals compares, which keeps hashCode
		    // consistent with equals.
		    return Objects.hashCode(this.domainName) ^ Objects.hashCode(this.interfaceName) ^Objects.hashCode(this.path);
	  }
}
