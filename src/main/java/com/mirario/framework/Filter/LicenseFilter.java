/*
 * Servlet filter that lets requests through only when a license.properties file at the classpath
 * root matches this machine and has not expired. Static assets, the configured CAS login path and
 * sessions already marked with "isSkip" pass straight on. Other requests have the file's encrypted
 * IP, MAC, host name and expiry decrypted through ConsumerUtil and compared with what NetworkUtil
 * reports. A failure redirects to a page under /license/, while a passing session is marked so
 * later requests skip the check. init must run first to supply casLogin and url.
 */
package com.mirario.framework.Filter;

import com.mirario.lin.utils.consumer.ConsumerUtil;
import com.mirario.lin.utils.consumer.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 拦截license
 */
public class LicenseFilter implements Filter {

	//CAS单点登录接口地址，访问该地址时直接放行
	private String casLogin;
	//跳过、返回或上传license后跳转的地址
	private String url;
	
	public void destroy() {

	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest  request  = (HttpServletRequest ) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String uri = request.getRequestURI();
		HttpSession session = request.getSession();
		ServletContext servletContext = session.getServletContext();
		// A context path of "/" is treated as empty so that prefixing it to "/license/..." cannot
		// produce a double slash.
		String basePath = "/".equals(servletContext.getContextPath()) ? "" : servletContext.getContextPath();
		String redirectUrl = basePath;
		
		// 规范化跳转地址和CAS登录地址，保证以"/"开头
		if (url != null && !"".equals(url.trim())) {
			url = url.trim();
			if( !url.startsWith("/") ){
				url = "/" + url;
			}
			redirectUrl = basePath + url;
		}
		if (casLogin != null && !"".equals(casLogin.trim()) && ! casLogin.startsWith("/")) {
			casLogin = "/" + casLogin;
		}
		// URIs ending in .css, .js, .png or .jpg, or containing "data:image", reach the final else
		// and go to the chain with no license check.
		if( !uri.endsWith(".css") && ! uri.endsWith(".js") && ! uri.endsWith(".png") && ! uri.endsWith(".jpg") && uri.indexOf("data:image") <= -1 ){
			// Matching is by substring, so any URI containing the CAS path passes; the skip mark
			// is dropped unless that path is also the redirect target, so the next request is
			// checked again.
			if (casLogin != null && !"".equals(casLogin.trim()) && uri.indexOf(casLogin) > -1) {
				if(!casLogin.equals(url)){
					session.removeAttribute("isSkip");
				}
				chain.doFilter(req, res);
				return;
			}
			// 跳过license验证（仅对当前会话有效）
			if (uri.matches(basePath + "/license/skip.html")) {
				session.setAttribute("isSkip", session.getId());
				// With no context path and no url the target would be empty, so "/" is sent
				// instead.
				response.sendRedirect("".equals(redirectUrl) ? "/" : redirectUrl);
				return;
			}
			// 返回到前页
			if (uri.matches(basePath + "/license/back.html")) {
				response.sendRedirect("".equals(redirectUrl) ? "/" : redirectUrl);
				return;
			}
			// 跳过license验证：会话已标记，或请求来自Java/Jakarta客户端
			boolean isSkip = session.getAttribute("isSkip") != null;
			if( ! isSkip ){
				// A user-agent containing "java" or "jakarta", in any case, counts as skipped.
				isSkip = request.getHeader("user-agent") != null && request.getHeader("user-agent").toLowerCase().indexOf("java") > -1;
				if( ! isSkip ){
					isSkip = request.getHeader("user-agent") != null && request.getHeader("user-agent").toLowerCase().indexOf("Jakarta".toLowerCase()) > -1;
				}
			}
			//upload：license的文件上传路径，用来更新license.properties文件
			if (uri.matches(basePath + "/license/upload.html")) {
				try {
					uploadLicense(request, response);
					session.removeAttribute("isSkip");
				} catch (Exception e) {
					e.printStackTrace();
					String error = e.getMessage();
					response.sendRedirect(basePath + "/license/license_error.html?error=" + URLEncoder.encode(error, "utf-8"));
					return;
				}
				response.sendRedirect("".equals(redirectUrl) ? "/" : redirectUrl);
				return;
			} else if( ! isSkip && ! uri.matches(basePath + "/license/.*")){
				//验证license
				InputStream in = LicenseFilter.class.getResourceAsStream("/license.properties"); 
				if( in == null ){
					response.sendRedirect(basePath + "/license/license_add.html");
					return;
				}
				Properties config = new Properties();
				try {
					config.load(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					String error = e.getMessage();
					response.sendRedirect(basePath + "/license/license_error.html?error="+URLEncoder.encode(error, "utf-8"));
				}
				// A blank key from ConsumerUtil stops the check before any decryption is tried.
				String key = ConsumerUtil.getKey();
				if( isBlank(key) ){
					response.sendRedirect(basePath + "/license/license_error.html");
					return;
				}
				String serviceName = config.getProperty(("serviceName"));
				String ip = config.getProperty("ip");
				String mac = config.getProperty("mac");
				String hostName = config.getProperty("hostName");
				String applyDate = config.getProperty("applyDate");
				String expiration = config.getProperty("expiration");
				// Only ip, mac, hostName and expiration must be present in the file.
				if( isBlank(ip) || isBlank(mac) || isBlank(hostName) || isBlank(expiration) ){
					response.sendRedirect(basePath + "/license/license_bad.html");
					return;
				}else{
					try {
						serviceName = ConsumerUtil.aesDecrypt(serviceName);
						ip = ConsumerUtil.aesDecrypt(ip);
						mac = ConsumerUtil.aesDecrypt(mac);
						hostName = ConsumerUtil.aesDecrypt(hostName);
						applyDate = ConsumerUtil.aesDecrypt(applyDate);
						expiration = ConsumerUtil.aesDecrypt(expiration);
						String localIp = NetworkUtil.getIpAddress();
						String localMac = NetworkUtil.getMacAddress();
						String localHostName = NetworkUtil.getHostName();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String localDate = df.format(new Date());
						// Case is ignored, so a MAC "00-0c-29..." in the license matches a
						// reported "00-0C-29...".
						if(!ip.toLowerCase().equals(localIp.toLowerCase()) 
								|| !mac.toLowerCase().equals(localMac.toLowerCase()) 
								|| !hostName.toLowerCase().equals(localHostName.toLowerCase()) ) {
							String message = "请检查机器配置与license是否匹配，如果有多个网络或VPN设置，请禁用不需要的网络设置！";
							response.sendRedirect(basePath + "/license/license_bad.html?message="+URLEncoder.encode(message, "utf-8"));
							return;
						} else {
							// 距离到期的天数
							Long time = df.parse(expiration).getTime() - df.parse(localDate).getTime();
							Long day = time / 24 / 60 / 60 / 1000;
							if( day < 0 ){
								response.sendRedirect(basePath + "/license/license_expire.html");
								return;
							}
							// The "initInfo" context attribute acts as a once-per-application flag
							// for printing these details, and holds the day count at that time.
							if( session.getServletContext().getAttribute("initInfo") == null ){
								System.out.println("------------本机--------------------------");
								System.out.println("localIp:" + localIp);
								System.out.println("localMac:" + localMac);
								System.out.println("localHostName:" + localHostName);
								System.out.println("localDate:" + localDate);
								System.out.println("欢迎使用树维产品："+serviceName);
								System.out.println("license申请时间:"+applyDate+"     license到期日期："+expiration+"     离到期还有"+day+"到期！");
								session.getServletContext().setAttribute("initInfo", day);
							}
							// From 15 days down to 0, each request is redirected with the
							// remaining count before the session is marked, so the check and
							// redirect repeat.
							if( day <= 15 ){
								response.sendRedirect(basePath + "/license/license_update.html?day=" + day);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						String error = e.getMessage();
						response.sendRedirect(basePath + "/license/license_error.html?error="+URLEncoder.encode(error, "utf-8"));
						return;
					}
					// Once marked, the session skips this whole check, including the expiry test,
					// on later requests.
					session.setAttribute("isSkip", true);
					chain.doFilter(req, res);
					return;
				}
			}else{
				session.setAttribute("isSkip", true);
				chain.doFilter(req, res);
				return;
			}
		} else {
			chain.doFilter(req, res);
			return;
		}
	}

	/**
	 * <p>Checks if a CharSequence is whitespace, empty ("") or null.</p>
	 *
	 * <pre>
	 * isBlank(null)      = true
	 * isBlank("")        = true
	 * isBlank(" ")       = true
	 * isBlank("bob")     = false
	 * isBlank("  bob  ") = false
	 * </pre>
	 *
	 * @param cs  the CharSequence to check, may be null
	 * @return {@code true} if the CharSequence is null, empty or whitespace
	 */
	public static boolean isBlank(final CharSequence cs) {
		final int strLen = cs == null ? 0 : cs.length();
		if (strLen == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 文件上传处理
	 * @param request
	 * @throws Exception
	 */
	private void uploadLicense(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// 把它传给ServletFileUPload
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 解析上传文件
		ServletFileUpload sfu = new ServletFileUpload(factory);
		sfu.setHeaderEncoding("UTF-8");
		// 设置文件上传的大小
		sfu.setFileSizeMax(2 * 1024 * 1024);
		sfu.setSizeMax(10 * 1024 * 1024);
		// parseRequest throws when one file exceeds 2 MB or the request exceeds 10 MB, and
		// doFilter sends that message to the error page.
		List<FileItem> itemList = sfu.parseRequest(request);
		//拿数据
		for (FileItem fileItem : itemList) {
			String name = fileItem.getFieldName();
			if (fileItem.isFormField()) {
				String value = fileItem.getString();
				value = new String(value.getBytes("ISO-8859-1"), "UTF-8");
			} else {
				Long size = fileItem.getSize();
				String fileName = fileItem.getName();
				// Only a file named exactly license.properties is accepted; any other name throws,
				// and the message becomes the error parameter in doFilter.
				if( fileName == null || "".equals(fileName.trim()) ){
					throw new Exception("license文件不能为空！");
				}
				if(!"license.properties".equals(fileName)) {
					throw new Exception("非法license文件！");
				}
				System.out.println("文件名："+fileName+"\t大小："+size + "byte");
				if(!fileName.endsWith(".properties")){
					throw new Exception("非法license文件！");
				}
				// classpath根目录，路径中的URL编码字符需解码
				String savePath=this.getClass().getResource("/").getPath();
				savePath = URLDecoder.decode(savePath, "UTF-8");
				
				//上传文件到这个路径下
				File file = new File(savePath,fileName);
				// Any license.properties already at that path is overwritten, and it is this file
				// that doFilter loads.
				fileItem.write(file);
			}
		}
	}
	
	@Override
	public void init(FilterConfig config) throws ServletException {

		// Either parameter may be absent, leaving the field null; doFilter checks for null before
		// using them.
		casLogin = config.getInitParameter("casLogin");
		url = config.getInitParameter("url");
	}

}
