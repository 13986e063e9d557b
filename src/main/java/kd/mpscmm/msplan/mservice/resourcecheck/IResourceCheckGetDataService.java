/*
 * The plug-in interface of the resource-check framework: the framework creates a check plug-in and
 * asks it for the data to check, as a map of results or as a set of business ids.
 */
package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * 资源检查取数服务
 */
public interface IResourceCheckGetDataService {

	/**
	 * 取检查结果
	 * @param paramMap 参数：resourceCheckId、qfilter、errorlimitcount
	 * @return 检查结果
	 * @throws KDException 取数失败
	 */
	Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException;

	/**
	 * 取需检查的业务 id
	 * @param paramMap 参数：resourceCheckId、qfilter、errorlimitcount
	 * @return 业务 id
	 * @throws KDException 取数失败
	 */
	Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException;
}
