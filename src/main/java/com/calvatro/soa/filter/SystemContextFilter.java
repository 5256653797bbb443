/*
 * Copies caller identity and request details from each HTTP request into SoaSystemContext before
 * the rest of the chain runs, then cleans that context in a finally block. The constructor fixes a
 * default company id and hands it to SoaSystemContext. Per request, the helpers extract company
 * id, user ticket, channel code and protocol, and a JSON header may add or overwrite further keys.
 */
package com.calvatro.soa.filter;

import com.alibaba.fastjson.JSON;
import com.calnevel.cloud.osoa.cloud.SoaSystemContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 *
 * SystemContext 相关设置 Filter
 *
 */
public class SystemContextFilter extends OncePerRequestFilter {

	private static final Logger log = LoggerFactory.getLogger(SystemContextFilter.class);

	public static final String COMPANY_ID_HEADER_KEY = "companyId";
	/**
	 * Used when the company id header is blank, or kept when the constructor string cannot be
	 * parsed.
	 */
	private Long defaultCompanyId = 2915L;

	public static final String UT_COOKIE_KEY = "ut";
	public static final String UT_KEY = "UserTicket";

	public static final String CHANNEL_CODE_COOKIE_KEY = "channelCode";
	public static final String CHANNEL_CODE_KEY = "head_channel_code";

	/**
	 * 添加protocol字段，解析x-forwarded-proto Http Header来设置协议字段
	 */
	public static final String PROTOCOL_COOKIE_KEY = "x-forwarded-proto";
	public static final String PROTOCOL_KEY = "protocol";

	public static final String DOMAIN_INFO_KEY = "domain_info_key";


	public SystemContextFilter(String defaultCompanyIdStr){
		if(StringUtils.isNotBlank(defaultCompanyIdStr)) {
			try {
				// A non-numeric string is logged and the default of 2915 is kept, so the filter is
				// still built.
				defaultCompanyId = Long.valueOf(defaultCompanyIdStr);
			}catch (Exception ex){
				log.error(ex.getMessage(),ex);
			}
		}
		SoaSystemContext.setDefaultCompanyId(defaultCompanyId);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request,
									HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		try {
			handleWithHeaderIntoContext(request);
			chain.doFilter(request, response);
		} finally {
			SoaSystemContext.clean();
		}
	}

	private void handleWithHeaderIntoContext(HttpServletRequest request) {
		// One outer catch covers every step: a failure such as malformed System-Context JSON is
		// logged, later steps are skipped, and the request still continues down the chain.
		try {
			//SoaSystemContext 设置公司信息
			String companyIdStr = request.getHeader(COMPANY_ID_HEADER_KEY);
			if (StringUtils.isNotBlank(companyIdStr)) {
				try {
					Long companyId = Long.valueOf(companyIdStr);
					SoaSystemContext.setCompanyId(companyId);
				}catch (NumberFormatException ex){
					log.error(ex.getMessage(),ex);
				}
			}else{
				SoaSystemContext.setCompanyId(defaultCompanyId);
			}

			//SoaSystemContext 设置UT信息
			String ut = getUtFromRequest(request);
			if (StringUtils.isNotBlank(ut)) {
				SoaSystemContext.put(UT_KEY,ut);
			}

			//SoaSystemContext 设置渠道信息
			String headChannelCode = getChannelCodeFromRequest(request);
			if (StringUtils.isNotBlank(headChannelCode)) {
				SoaSystemContext.put(CHANNEL_CODE_KEY,headChannelCode);
			}
			/**
			 * 解析Http Header中的Protocol字段
			 */
			String protocol = getProtocolFromRequest(request);
			if (StringUtils.isNotBlank(protocol)) {
				SoaSystemContext.put(PROTOCOL_KEY, protocol);
			}


			//将请求头 System-Context 中的 JSON 键值存入 SoaSystemContext
			String systemContextStr = request.getHeader("System-Context");
			if(StringUtils.isNotBlank(systemContextStr)){
				Object systemContextObj = JSON.parse(systemContextStr);
				// Applied last, so a key here overwrites an earlier entry of the same name, e.g.
				// {"protocol":"ftp:"} replaces the derived protocol; values become strings, nulls
				// stay null, and a JSON array is ignored.
				if(systemContextObj instanceof Map){
					((Map)systemContextObj).forEach((k,v) -> SoaSystemContext.put(k.toString(),v == null ? null : v.toString()));
				}
			}
		}catch (Exception ex){
			log.error(ex.getMessage(),ex);
		}
	}

	/**
	 * 将header中不在skipList里的参数放入SystemContext
	 * @param request
	 * @param skipList
	 */
	private void resolveHeadersWithOther(HttpServletRequest request,List<String> skipList){
		Enumeration<String> enumeration = request.getHeaderNames();
		String name;
		while(enumeration.hasMoreElements()){
			name = enumeration.nextElement();
			// A null skipList copies every header; getHeader gives only the first value of a
			// repeated header.
			if(skipList != null && skipList.contains(name)){
				continue;
			}
			String value = request.getHeader(name);
			SoaSystemContext.put(name, value);
		}
	}

	/**
	 * Prefers the header, then the request parameter only when the header is blank; a value from
	 * either is trimmed, lower-cased and stripped of spaces, tabs, CR and LF, so " Ab c\n" becomes
	 * "abc".
	 */
	private String getUtFromRequest(HttpServletRequest req) {
		// 先从header或请求参数中取
		String ut = req.getHeader(UT_COOKIE_KEY);
		if(StringUtils.isBlank(ut))
			ut = req.getParameter(UT_COOKIE_KEY);
		if(ut != null){
			ut = ut.trim();
			ut = ut.toLowerCase();
			ut = ut.replaceAll(" ","");
			ut = ut.replaceAll("\t","");
			ut = ut.replaceAll("\r","");
			ut = ut.replaceAll("\n","");
			return ut;
		}

		// 再从cookie中取
		Cookie[] cookies = req.getCookies();
		if(cookies == null || cookies.length == 0) {
			return null;
		}
		boolean utHasFind = false;
		// Cookie names match case-insensitively; the first ut cookie wins, a second one only logs
		// a warning and ends the scan, and cookie values are returned without normalisation.
		for (Cookie cookie : cookies) {
			if (UT_COOKIE_KEY.equalsIgnoreCase(cookie.getName())) {
				if(utHasFind){
					log.warn("duplicate find "+UT_COOKIE_KEY+" in req");
					break;
				}
				ut = cookie.getValue();
				utHasFind = true;
			}
		}
		if (ut == null) {
			log.warn("not find "+UT_COOKIE_KEY+" in req");
		}
		return ut;
	}

	private String getChannelCodeFromRequest(HttpServletRequest req) {
		return req.getHeader(CHANNEL_CODE_COOKIE_KEY);
	}

	/**
	 * 从Header中解析Protocol
	 */
	private String getProtocolFromRequest(HttpServletRequest req) {

		String protocol = req.getHeader(PROTOCOL_COOKIE_KEY);

		//若无法从Header中提取，则通过请求URL解析提取Protocol
		if(StringUtils.isBlank(protocol)){
			protocol = req.getRequestURL().toString().substring(0, req.getRequestURL().toString().indexOf("://") + 1);
		}else protocol = protocol + ":";

		return protocol;
	}


}
