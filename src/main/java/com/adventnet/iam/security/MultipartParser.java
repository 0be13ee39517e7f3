/*
 * Parses a multipart request body into uploaded file items and form-field values, then enforces
 * the action rule's upload limits before the request proceeds. parse picks one of two paths:
 * servlet parts when the rule configures them, or a streaming engine iterator fed to
 * initFileItems. An optional second pass decrypts an encrypted multipart payload. Both paths share
 * a fileUploadRecord of per-field trackers, which parse then checks for mandatory and
 * minimum-count rules. Any failure deletes every temp file collected so far and surfaces as an
 * IAMSecurityException.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.http.HttpAPIAccessTracker;
import com.zoho.security.api.multipart.MultipartContext;
import com.zoho.security.api.multipart.MultipartParseException;
import com.zoho.security.api.multipart.MultipartParserEngine;
import com.zoho.security.api.multipart.WAFFileItemIterator;
import com.zoho.security.api.multipart.WAFFileItemStream;
import com.zoho.security.eventfw.ExecutionTimer;
import com.zoho.security.eventfw.pojos.log.ZSEC_PERFORMANCE_ANOMALY;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MultipartParser {

	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

	/**
	 * Fills multiPartValues and multiPartPostParams, which belong to the caller. On success the
	 * item list is also stored as a request attribute and registered for cleanup. On any failure
	 * the files behind those items are deleted and an IAMSecurityException is thrown.
	 */
	static void parse(SecurityRequestWrapper request, List<UploadedFileItem> multiPartValues, Map<String, List<String>> multiPartPostParams) {
		// Only set once every check has passed, so the finally block can tell whether to delete
		// the temp files.
		boolean success = false;
		try {
			// Keyed by field name and shared by both parsing paths; the limit checks below read
			// the trackers that parsing leaves here.
			Map<String, 	SecurityRequestWrapper.FileUploadTracker>	fileUploadRecord	=	new HashMap<>();
			if(request.getURLActionRule().isPartsConfiguredForMultipart()){
				try {
					MultipartPartsUtil.initParts(request, request.getPartsForValidation(), fileUploadRecord);
				}
				catch(IllegalStateException e) {
					// The cause is matched by simple class name, so the container's size-limit
					// exceptions map to this filter's own error codes without referring to their
					// types. Any other cause is rethrown unchanged to the outer handlers.
					Throwable cause = e.getCause();
					if(cause != null) {
						String className = cause.getClass().getSimpleName();
						if(className.equals("FileSizeLimitExceededException")) {
							LOGGER.log(Level.SEVERE, "File Size Limit Exceeded", cause);
							throw new IAMSecurityException("URL_FILE_UPLOAD_MAX_SIZE_LIMIT_EXCEEDED" , request.getLoggableRequestURI() , request.getRemoteAddr()  , request.getLoggableHeader("Referer"));
						}
						else if(className.equals("SizeLimitExceededException")) {
							LOGGER.log(Level.SEVERE, "Request Size Limit Exceeded", cause);
							throw new IAMSecurityException("REQUEST_SIZE_MORE_THAN_ALLOWED_SIZE" , request.getLoggableRequestURI() , request.getRemoteAddr()  , request.getLoggableHeader("Referer"));
						}
					}
				    throw e;
				}
				finally {
					// Runs even when initParts throws, so the parts created so far land in
					// multiPartValues and the outer finally can delete their files.
					if(request.paramToPartsMap != null){
						Collection<UploadedFilePart> values = getPartsAsUploadedFilePart(request.paramToPartsMap);
						multiPartValues.addAll(values);
					}
				}
			}
			else {
				SecurityFilterProperties filterConfig = SecurityFilterProperties.getInstance(request);
				MultipartParserEngine engine = filterConfig.getMultipartParserEngine();
				long maxRequestSize = filterConfig.getSecurityProvider().getMaxMultiPartRequestSize(request, request.getURLActionRule());
				// The provider gives the limit in KB, e.g. 500 becomes 512000 bytes; zero or a
				// negative value becomes -1.
				long maxRequestSizeInBytes = maxRequestSize > 0 ? maxRequestSize * 1024 : -1l;

				// A rule value of -1 means none is set there, so the filter-wide header size
				// applies.
				int maxPartHeaderSize = request.getURLActionRule().getMaxPartHeaderSize() != -1 ? request.getURLActionRule().getMaxPartHeaderSize() : filterConfig.getMaxPartHeaderSize();
				MultipartContext context = new MultipartContext(request.getInputStream(),
						request.getContentType(), maxRequestSizeInBytes, maxPartHeaderSize, request.getCharacterEncoding(), request.getContentLengthLong());

				WAFFileItemIterator iter = engine.getItemIterator(context);
				initFileItems(request, iter, fileUploadRecord,multiPartValues, multiPartPostParams);
				// Runs only after the outer body has been parsed. The encrypted data field is
				// decrypted with a key derived from the Waf-Encryption-Key value and parsed as a
				// second multipart body under the supplied boundary. It uses the same size limits,
				// and its items and fields are merged into the same record and collections.
				if(SecurityUtil.isRequestPayloadEncryptionEnabled(filterConfig) && request.getParameterForValidation("Waf-Encryption-Key") != null) {
					String encryptData = request.getParameterForValidation("Waf-Encryption-Multipart-Data");
					String encryptKey = request.getParameterForValidation("Waf-Encryption-Key");
					String encryptBoundary = request.getParameterForValidation("Waf-Encryption-Multipart-Boundary");
					String actualData = EncryptUtil.decrypt(encryptData, SecurityUtil.getPayloadEncryptionKey(request, encryptKey));
					String actualBoundary = "multipart/form-data; boundary=" + encryptBoundary;
					byte[] actualDataInBytes = actualData.getBytes("UTF-8");
					MultipartContext encryptionContext = new MultipartContext(
							new ByteArrayInputStream(actualDataInBytes), 
							actualBoundary, 
							maxRequestSizeInBytes,
							maxPartHeaderSize,
							request.getCharacterEncoding(),
							actualDataInBytes.length
					); 
					WAFFileItemIterator payloadEncryptionIter = engine.getItemIterator(encryptionContext);
					initFileItems(request, payloadEncryptionIter, fileUploadRecord,multiPartValues, multiPartPostParams);
				}
			}
			
			List<String> fieldNamesWithMinLimitFailed = new ArrayList<>();
			// A mandatory rule counts as present only if some tracker holds that exact rule
			// instance. A missing mandatory field whose rule continues on error is passed over
			// without any error.
			for(UploadFileRule fileRule : request.getURLActionRule().getUploadFileRuleList()) {
				boolean mandatoryFieldPresent = false;
				
				if(fileRule.isMandatory()){
					for(SecurityRequestWrapper.FileUploadTracker tracker : fileUploadRecord.values()) {
						if(tracker.fileRule == fileRule) {
							mandatoryFieldPresent = true;
							break;
						}
					}
					// A mandatory field that was not uploaded fails the minimum limit
					if( !mandatoryFieldPresent && ! fileRule.continueOnError()) {
						fieldNamesWithMinLimitFailed.add( fileRule.getFieldName() );
						continue;
					}
				}
			}
			if(fileUploadRecord.size() > 0) { // only lowerlimit failures
				// For continue-on-error rules, each item under the minimum gets its own exception
				// and parsing goes on; for other rules only the field name is collected.
				for(Map.Entry<String, SecurityRequestWrapper.FileUploadTracker> fileUploadRecordEntry : fileUploadRecord.entrySet()){
					String fieldName = fileUploadRecordEntry.getKey();
					SecurityRequestWrapper.FileUploadTracker fileUploadTracker = fileUploadRecordEntry.getValue();
					if(! fileUploadTracker.lowerLimitSatisfied ) {
						if(fileUploadTracker.fileRule.continueOnError()){
							for(UploadedFileItem fileItem : fileUploadTracker.fileItemsBelowLowerLimit) {
								fileItem.addSecurityException(new IAMSecurityException("LESS_THAN_MIN_OCCURANCE" , request.getLoggableRequestURI() , request.getRemoteAddr()  , request.getLoggableHeader("Referer"), fieldName , fileUploadTracker.fileRule));
							}
						}
						else {
							fieldNamesWithMinLimitFailed.add( fieldName);
						}
					}
				}
			}
			// All minimum-limit failures are gathered first, so one exception names every failing
			// field.
			if(fieldNamesWithMinLimitFailed.size() > 0) {
				LOGGER.log(Level.SEVERE, "follwing File field(s) : \"{0}\" , does not satisfy the minimum upload limit configured \n " , new Object[] {fieldNamesWithMinLimitFailed} );
				throw new IAMSecurityException("LESS_THAN_MIN_OCCURANCE" , request.getLoggableRequestURI() , request.getRemoteAddr()  , request.getLoggableHeader("Referer"), fieldNamesWithMinLimitFailed );
			}
			request.setAttribute("MULTIPART_FORM_REQUEST", multiPartValues);
			request.trackResourceForCleanup(multiPartValues);
			success = true;
		}catch (MultipartParseException e) {
			// Only the size-limit error code is mapped to the request-size error; any other parser
			// error keeps just its message.
			if(e.getErrorCode() == MultipartParseException.ParserErrorCodes.SIZE_LIMIT_EXCEEDED) {
				LOGGER.log(Level.SEVERE, "Exception while parsing multipart request. Exception message: {0}", e.getMessage());
				throw new IAMSecurityException("REQUEST_SIZE_MORE_THAN_ALLOWED_SIZE" , request.getLoggableRequestURI() , request.getRemoteAddr()  , request.getLoggableHeader("Referer"));
			}
			throw new IAMSecurityException(e.getMessage());
		}catch (IAMSecurityException | IOException e) {
			IAMSecurityException ise = null;
			if ( e instanceof IAMSecurityException ) {
				ise = (IAMSecurityException) e;
			}
			else {
				ise = new IAMSecurityException(e.getMessage());
			}
			throw ise;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing Multipart-form request for {0} {1}", new Object[] { request.getLoggableRequestURI() , e});
			throw new IAMSecurityException(e.getMessage());
		}
		finally {
			if(!success) {
				// Deletes the temp files of items that were already collected before the failure,
				// including parts added by the finally above.
				for(UploadedFileItem uploadedItem : multiPartValues) {
					File uploadedFile = uploadedItem.getUploadedFileForValidation();
					if(uploadedFile != null && uploadedFile.exists()) {
						uploadedFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Drains the iterator, storing form fields as strings and streaming each file into a temp file
	 * under its upload rule's size limit. Each file item ends up in multiPartValues with its size,
	 * file, detected type and optional hash. A continue-on-error rule instead keeps the item with
	 * its exception attached and moves on to the next part.
	 */
	static void initFileItems(SecurityRequestWrapper request, WAFFileItemIterator iter, Map<String, SecurityRequestWrapper.FileUploadTracker>	fileUploadRecord, List<UploadedFileItem> multiPartValues, Map<String, List<String>> multiPartPostParams)
			throws MultipartParseException, IOException, NoSuchAlgorithmException {

		ActionRule actionRule = request.getURLActionRule();
		SecurityFilterProperties filterConfig = SecurityFilterProperties.getInstance(request);
		long maxAllowedSize =filterConfig.getSecurityProvider().getMaximumUploadSize(request , actionRule);
		while (iter.hasNext()) {
			WAFFileItemStream item = iter.next();
			if (item.isFormField()) {
				// Repeated field names keep every value in arrival order, e.g. two "tag" fields
				// with a and b give [a, b].
				List<String> values = multiPartPostParams.get(item.getFieldName());
				if (values == null) {
					values = new ArrayList<String>();
					multiPartPostParams.put(item.getFieldName(), values);
				}
				values.add(SecurityUtil.streamAsString(item.openStream(), "UTF-8"));
				continue;
			}
			File tempFile = SecurityUtil.createTempFile(new TempFileName(actionRule));
			String filename = item.getName();
			// Keeps only the last path segment under either separator, e.g. "C:\docs\a.txt" gives
			// "a.txt" and "dir/b.png" gives "b.png".
			String[] nameParts = filename.split("[\\/\\\\]");
			String fileName = nameParts[nameParts.length -1];

			UploadedFileItem uploadFileItem = new UploadedFileItem(fileName, item.getFieldName(), item.getContentType());
			
			// The item is registered with the API access tracker before its size and file are set;
			// it is the same object filled in further down.
			WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
			if(apiTransaction != null) {
				HttpAPIAccessTracker httpAPIAccessTracker = apiTransaction.getHttpAPIAccessTracker();
				if(httpAPIAccessTracker != null) {
					WAFNGHttpAPIFileUpload httpAPIFileUpload = new WAFNGHttpAPIFileUpload(uploadFileItem);
					httpAPIAccessTracker.trackFileUpload(httpAPIFileUpload);
				}
			}
			// Resolution order: the configured rule, possibly replaced by the provider when
			// overrides are enabled; otherwise a dynamic rule from the provider; otherwise the
			// request is rejected.
			UploadFileRule uploadRule = actionRule.getUploadFileRule(item.getFieldName());
			
			if(uploadRule != null && filterConfig.isEnableFileRuleOverrideOption()){
				uploadRule = filterConfig.getSecurityProvider().getUpdatedFileRule(request,uploadRule);
			}

			if (uploadRule == null) {
				uploadRule = filterConfig.getSecurityProvider().getDynamicFileRule(request, actionRule, uploadFileItem);
			}
			if (uploadRule == null) {
				LOGGER.log(Level.INFO, "Upload rule for the file {0} is not configured for the URL {1}", new Object[] { item.getFieldName() , request.getLoggableRequestURI() });
				throw new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED" , request.getLoggableRequestURI() , request.getRemoteAddr()  ,request.getLoggableHeader("Referer"), item.getFieldName(), uploadRule );
			}
			long size = 0;

			try {
				// A provider limit other than -1 takes precedence over the rule's KB limit. A
				// positive value is turned into bytes, e.g. 200 becomes 204800, while zero or
				// negative values are passed through as they are.
				long maxAllowedSizeInBytes = maxAllowedSize != -1 ? maxAllowedSize : uploadRule.getMaxSizeInKB(); 
				if(maxAllowedSizeInBytes > 0) {
					maxAllowedSizeInBytes = maxAllowedSizeInBytes * 1024;
				}

				// Checked before any bytes are copied and given the shared fileUploadRecord, whose
				// trackers parse later checks.
				request.validateNumberOfUploads(uploadFileItem, uploadRule, fileUploadRecord);
				MessageDigest md = null;
				String hashAlgorithm = null;
				// The digest is updated during the copy, so the hash costs no second read of the
				// file.
				if (filterConfig.isenableReqInfoFileHashFromProperty()) {
					hashAlgorithm = filterConfig.getreqInfoFileHashAlgorithmFromProperty();
					md = MessageDigest.getInstance(hashAlgorithm);
				}
				size = SecurityUtil.copy(item.openStream(), new byte[8192], maxAllowedSizeInBytes	, uploadRule, tempFile, item.getFieldName(), item.getName() , request, md);

				if(md != null){
					uploadFileItem.setFileHash(SecurityUtil.getDigestString(md));
					uploadFileItem.setFileHashAlgorithm(hashAlgorithm);
				}

				// Uploaded bytes are cut down to whole KB by integer division, e.g. 3000 bytes
				// counts as 2, before the URL-wide total is compared.
				if(size > -1 && actionRule.isFileUploadMaxSizeExceeded(request.getUploadedFilesSizeInBytes()/1024)) {
					throw new IAMSecurityException("URL_FILE_UPLOAD_MAX_SIZE_LIMIT_EXCEEDED");
				}
				// A zero-byte upload with a non-empty name is an empty file; an empty name with no
				// bytes skips this check.
				if(size == 0 && filename.length() > 0) {
					if(!uploadRule.isAllowedEmptyFile()) {
						LOGGER.log(Level.SEVERE, "Empty file is not allowed for the field : {0} for the request URI {1}" , new Object[] { item.getFieldName() , request.getLoggableRequestURI() });
						throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED" , request.getLoggableRequestURI() , request.getRemoteAddr()  , request.getLoggableHeader("Referer"), null, fileName, 0L, item.getFieldName() , uploadRule);
					}
					LOGGER.log(Level.WARNING, "Empty file is allowed for the field : {0} for the request URI {1}::::FileName: {2}" , new Object[] { item.getFieldName() , request.getLoggableRequestURI(), fileName });
				}
			} catch (IAMSecurityException | IOException e) {
				// The partial temp file is removed on every failure, even when the item is kept
				// under continue-on-error.
				if(tempFile.exists())
					tempFile.delete();
				IAMSecurityException ise = null;
				if ( e instanceof IAMSecurityException ) {
					ise = (IAMSecurityException) e;
				}
				else {
					LOGGER.log(Level.INFO, "The files uploaded for the request URI {0} consumed {1} bytes" , new Object[] { request.getLoggableRequestURI() , request.getUploadedFilesSizeInBytes()});
					ise = new IAMSecurityException(e.getMessage());
				}
				// The kept item has no file or size set, only the attached exception.
				if(uploadRule.continueOnError()){
					uploadFileItem.addSecurityException(ise);
					multiPartValues.add(uploadFileItem);
					continue;
				}
				throw ise;
			}
			boolean ignoreEmptyFile = filterConfig.isIgnoreEmptyFile();
			// Zero-byte files are dropped only when ignore-empty is on; otherwise an empty temp
			// file is made so MIME detection and the item point to a real file.
			if (size > 0 || !ignoreEmptyFile ) {
				if(size == 0){
					tempFile.createNewFile();
				}
				ExecutionTimer cdtimer = ExecutionTimer.startInstance();
				String contentType = SecurityUtil.getMimeType(request, tempFile, fileName);
				ZSEC_PERFORMANCE_ANOMALY.pushMimeDetection(request.getRequestURI(),item.getName(), contentType , cdtimer);
				uploadFileItem.setFileSize(size);
				uploadFileItem.setUploadedFile(tempFile);
				uploadFileItem.setContentTypeDetected(contentType);
				multiPartValues.add(uploadFileItem);
				
				// Name, extension and detected content type against the rule; the item is already
				// listed, so a failure deletes its file, or keeps it with the error under
				// continue-on-error.
				try {
					uploadRule.validate(request, uploadFileItem);
				} catch (IAMSecurityException e) {
					if (!uploadRule.continueOnError()) {
						throw e;
					}
					uploadFileItem.addSecurityException(e);
				}
			}
		}
	}

	/**
	 * Flattens the per-name part lists into one list, in the map's iteration order.
	 */
	private  static Collection<UploadedFilePart> getPartsAsUploadedFilePart(Map<String, List<UploadedFilePart>> paramToPartsMap) {
		return paramToPartsMap.values()
				       .stream()
				       .flatMap(List::stream)
				       .collect(Collectors.toList());
	}
}
