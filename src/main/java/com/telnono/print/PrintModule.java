/*
 * Submits a PDF to Android's print framework on behalf of a uni-app JavaScript caller. printPdf
 * checks the options, unwraps the SDK context to an Activity, and gets a PrintManager from it. It
 * then uses reflection to make sure that manager holds the Activity as its internal Context, or
 * builds a new one from the print service binder. It turns a file path or base64 text into a File
 * and passes A4 attributes plus a PdfDocumentAdapter that streams the file bytes to the printer.
 * Results return to JavaScript as {code, message, data} with 0 for success and -1 for failure, and
 * progress is sent both to logcat and as PrintModuleLog global events.
 */
package com.telnono.print;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A uni-app module whose only JavaScript entry point is printPdf; the other methods are helpers
 * for that call. currentPrintJob is overwritten by every successful print call.
 */
public class PrintModule extends UniModule {

    private static final String TAG = "PrintModule";
    
    // 当前打印任务
    private PrintJob currentPrintJob;
    /**
     * Static, so it is shared by every module instance in the process. printPdf sets it before the
     * attempt, so even a failed bypass is never retried.
     */
    private static boolean sHiddenApiBypassAttempted = false;

    /**
     * 使用系统原生打印服务打印PDF
     * @param options 打印选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void printPdf(JSONObject options, final UniJSCallback callback) {
        // Every exception thrown below, including the IllegalStateException rethrown from print(),
        // ends in the outer catch, which reports code -1 to JavaScript.
        try {
            if (options == null) {
                consoleError("printPdf 调用失败：参数为空");
                invokeResult(callback, -1, "参数为空", null);
                return;
            }

            // 记录接收到的参数
            final String paramsLog = options.toJSONString();
            // The full options JSON is echoed into the JavaScript log event, so base64 PDF data
            // appears there in full.
            consoleInfo("开始执行打印任务，参数: " + paramsLog);

            // 获取上下文
            Context context = mUniSDKInstance.getContext();
            
            // ========== 调试信息：记录原始上下文信息 ==========
            Log.d(TAG, "========== 打印调试信息开始 ==========");
            Log.d(TAG, "原始 Context 类型: " + (context != null ? context.getClass().getName() : "null"));
            Log.d(TAG, "原始 Context toString: " + (context != null ? context.toString() : "null"));
            Log.d(TAG, "原始 Context hashCode: " + (context != null ? context.hashCode() : "null"));
            
            // The SDK context can be a wrapper around the Activity. The helper unwraps base
            // contexts until it reaches an Activity, and returns null if it never does.
            Activity activity = getActivityFromContext(context);
            
            Log.d(TAG, "获取到的 Activity: " + (activity != null ? activity.getClass().getName() : "null"));
            Log.d(TAG, "Activity toString: " + (activity != null ? activity.toString() : "null"));
            Log.d(TAG, "Activity hashCode: " + (activity != null ? activity.hashCode() : "null"));
            
            if (activity == null) {
                Log.e(TAG, "FATAL: 无法获取 Activity 上下文");
                consoleError("无法获取 Activity 上下文，打印功能需要在 Activity 中执行");
                invokeResult(callback, -1, "无法获取 Activity 上下文", null);
                return;
            }
            
            // 检查 Activity 状态
            boolean isFinishing = activity.isFinishing();
            boolean isDestroyed = activity.isDestroyed();
            Log.d(TAG, "Activity 状态检查:");
            Log.d(TAG, "  - isFinishing: " + isFinishing);
            Log.d(TAG, "  - isDestroyed: " + isDestroyed);
            Log.d(TAG, "  - hasWindowFocus: " + activity.hasWindowFocus());
            
            // A finishing or destroyed Activity is only logged here and does not stop the flow. If
            // print() then throws IllegalStateException, the handler below logs the state again
            // and rethrows.
            if (isFinishing) {
                Log.e(TAG, "ERROR: Activity 正在结束 (isFinishing=true)");
            }
            if (isDestroyed) {
                Log.e(TAG, "ERROR: Activity 已销毁 (isDestroyed=true)");
            }
            
            // 尝试绕过 Android 隐藏 API 限制（仅一次）
            if (!sHiddenApiBypassAttempted) {
                // The flag is set before the attempt, so a bypass that throws or silently fails is
                // not attempted again on later calls.
                sHiddenApiBypassAttempted = true;
                tryBypassHiddenApiRestrictions();
            }
            
            Log.d(TAG, "尝试方法1: activity.getSystemService()");
            // This is the manager the Activity hands out. The next step checks by reflection
            // whether its stored Context is an Activity, and replaces it or the whole manager when
            // it is not.
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            Log.d(TAG, "PrintManager 获取结果: " + (printManager != null ? "成功 - " + printManager.getClass().getName() : "失败 (null)"));
            
            // 尝试修复 PrintManager 内部的 Context 问题
            printManager = tryFixPrintManager(printManager, activity);
            
            // Null here means the Activity returned no manager, or the repair step fell back to
            // building a new instance and that failed too.
            if (printManager == null) {
                Log.e(TAG, "ERROR: 打印服务不可用");
                consoleError("打印服务不可用");
                invokeResult(callback, -1, "打印服务不可用", null);
                return;
            }
            
            consoleInfo("打印服务获取成功");
            Log.i(TAG, "打印服务获取成功");

            // 获取PDF文件
            File pdfFile = getPdfFile(context, options);
            // A filePath is wrapped in a File without checking it, so this existence check is
            // where a wrong path is caught. A null result covers both missing inputs and a base64
            // decode or write failure.
            if (pdfFile == null || !pdfFile.exists()) {
                String errorMsg = "PDF文件不存在" + (pdfFile != null ? "，路径: " + pdfFile.getAbsolutePath() : "");
                consoleError(errorMsg);
                invokeResult(callback, -1, "PDF文件不存在", null);
                return;
            }

            consoleInfo("PDF文件获取成功，路径: " + pdfFile.getAbsolutePath() + "，大小: " + pdfFile.length() + " bytes");

            // 获取打印任务名称
            String jobName = options.getString("jobName");
            if (jobName == null || jobName.isEmpty()) {
                // A null or empty jobName falls back to this default, which is also the title
                // given to PrintDocumentInfo in onLayout.
                jobName = "PDF打印";
            }

            // 创建PrintAttributes
            PrintAttributes printAttributes = createPrintAttributes(options);

            // 创建PrintDocumentAdapter
            String filePath = options.getString("filePath");
            // The temp flag is true exactly when filePath is absent or empty, which is the case
            // where getPdfFile wrote a cache file from base64Data. For example,
            // {filePath:"/sdcard/a.pdf"} keeps the file after printing, while {base64Data:"..."}
            // alone makes the adapter delete its cache file in onFinish.
            PrintDocumentAdapter printAdapter = new PdfDocumentAdapter(pdfFile, jobName, filePath == null || filePath.isEmpty());
            
            Log.d(TAG, "PrintDocumentAdapter 创建成功: " + printAdapter.getClass().getName());
            
            // 开始打印 - 关键调用
            Log.d(TAG, "========== 准备调用 printManager.print() ==========");
            Log.d(TAG, "调用参数:");
            Log.d(TAG, "  - jobName: " + jobName);
            Log.d(TAG, "  - printAdapter: " + printAdapter);
            Log.d(TAG, "  - printAttributes: " + printAttributes);
            Log.d(TAG, "  - printManager: " + printManager);
            Log.d(TAG, "  - 调用线程: " + Thread.currentThread().getName());
            Log.d(TAG, "  - 是否主线程: " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            
            try {
                // print() opens the system print dialog and returns the job handle at once.
                // Printing itself proceeds later through the adapter's callbacks.
                currentPrintJob = printManager.print(jobName, printAdapter, printAttributes);
                Log.i(TAG, "========== printManager.print() 调用成功 ==========");
            } catch (IllegalStateException e) {
                Log.e(TAG, "========== printManager.print() 调用失败 - IllegalStateException ==========");
                Log.e(TAG, "异常消息: " + e.getMessage());
                Log.e(TAG, "异常堆栈:");
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (StackTraceElement element : stackTrace) {
                    Log.e(TAG, "  at " + element.toString());
                }
                Log.e(TAG, "当前 Activity 信息:");
                Log.e(TAG, "  - Activity 类: " + activity.getClass().getName());
                Log.e(TAG, "  - Activity 实例: " + activity);
                Log.e(TAG, "  - isFinishing: " + activity.isFinishing());
                Log.e(TAG, "  - isDestroyed: " + activity.isDestroyed());
                // Rethrown after the detailed logcat dump so the outer catch still sends the
                // failure result to JavaScript.
                throw e;
            }
            
            // 获取打印任务ID
            String printJobId = currentPrintJob.getId().toString();
            
            String successMsg = "打印任务已成功提交，任务名称: " + jobName + "，任务ID: " + printJobId;
            consoleInfo(successMsg);

            // 返回成功结果
            JSONObject result = new JSONObject();
            // The job id is sent as its string form, so JavaScript receives a plain string under
            // data.jobId.
            result.put("jobId", printJobId);
            invokeResult(callback, 0, "PDF打印任务已提交", result);
            consoleInfo("打印流程执行完成");

        } catch (Exception e) {
            String exceptionInfo = "打印失败 - 异常类型: " + e.getClass().getSimpleName() + "，错误信息: " + e.getMessage();
            consoleError(exceptionInfo);
            
            // 记录详细的堆栈信息
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace.length > 0) {
                StringBuilder stackInfo = new StringBuilder("堆栈信息: ");
                // Only the top three frames go into the JavaScript event to keep it short, and the
                // full trace goes to printStackTrace. With ten frames, the message holds frames 0
                // to 2, each followed by " | ".
                for (int i = 0; i < Math.min(3, stackTrace.length); i++) {
                    stackInfo.append(stackTrace[i].toString()).append(" | ");
                }
                consoleError(stackInfo.toString());
            }
            
            // When the exception carries no message, the concatenation yields the text "null"
            // after the prefix.
            invokeResult(callback, -1, "打印失败：" + e.getMessage(), null);
            e.printStackTrace();
        }
    }

    /**
     * 从 Context 中获取 Activity
     * @param context 上下文
     * @return Activity 实例，如果无法获取则返回 null
     */
    private Activity getActivityFromContext(Context context) {
        // Walks down the wrapper chain one base context per call. It stops at an Activity, at
        // null, or at a context that is not a ContextWrapper. The Activity test must come before
        // the ContextWrapper test because Activity is itself a ContextWrapper, and the reverse
        // order would unwrap past it.
        Log.d(TAG, "getActivityFromContext 调用 - 参数: " + (context != null ? context.getClass().getName() : "null"));
        
        if (context == null) {
            Log.w(TAG, "  -> context 为 null，返回 null");
            return null;
        }
        
        if (context instanceof Activity) {
            Log.d(TAG, "  -> context 是 Activity 实例: " + context.getClass().getName());
            return (Activity) context;
        }
        
        // 尝试通过 ContextWrapper 获取
        if (context instanceof ContextWrapper) {
            Log.d(TAG, "  -> context 是 ContextWrapper，获取 baseContext");
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            Log.d(TAG, "  -> baseContext 类型: " + (baseContext != null ? baseContext.getClass().getName() : "null"));
            // Recursion depth equals the number of wrapper layers, and a null base context ends it
            // with null on the next call.
            return getActivityFromContext(baseContext);
        }
        
        Log.w(TAG, "  -> context 既不是 Activity 也不是 ContextWrapper，返回 null");
        return null;
    }
    
    /**
     * 尝试绕过 Android 隐藏 API 限制
     * Android 9+ (API 28+) 限制了对内部 API 的反射访问
     */
    private void tryBypassHiddenApiRestrictions() {
        // Hidden-API restrictions start at Android 9 (API 28), so older devices skip the
        // reflective calls entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.d(TAG, "Android 版本低于 9，无需绕过隐藏 API 限制");
            return;
        }
        
        Log.d(TAG, "尝试绕过 Android 隐藏 API 限制...");
        
        // First approach: look up VMRuntime.getRuntime and setHiddenApiExemptions directly by
        // reflection and invoke the latter on the runtime instance.
        try {
            // 方法1: 使用 VMRuntime.setHiddenApiExemptions()
            Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
            
            Method getRuntimeMethod = vmRuntimeClass.getDeclaredMethod("getRuntime");
            getRuntimeMethod.setAccessible(true);
            Object vmRuntime = getRuntimeMethod.invoke(null);
            
            Method setHiddenApiExemptionsMethod = vmRuntimeClass.getDeclaredMethod(
                "setHiddenApiExemptions", 
                String[].class
            );
            setHiddenApiExemptionsMethod.setAccessible(true);
            
            // 传入 "L" 表示免除所有类
            setHiddenApiExemptionsMethod.invoke(vmRuntime, (Object) new String[]{"L"});
            
            Log.i(TAG, "成功绕过隐藏 API 限制 (VMRuntime.setHiddenApiExemptions)");
            
        } catch (Exception e) {
            // Second approach: the same two lookups, but Class.forName and Class.getDeclaredMethod
            // are themselves obtained and invoked by reflection instead of being called directly.
            Log.w(TAG, "方法1绕过失败: " + e.getMessage());
            
            // 方法2: 通过元反射调用 VMRuntime.setHiddenApiExemptions()
            try {
                Method forNameMethod = Class.class.getDeclaredMethod("forName", String.class);
                Method getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                
                Class<?> vmRuntimeClass = (Class<?>) forNameMethod.invoke(null, "dalvik.system.VMRuntime");
                Object vmRuntime = ((Method) getDeclaredMethodMethod.invoke(vmRuntimeClass, "getRuntime", new Class[0])).invoke(null);
                ((Method) getDeclaredMethodMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class}))
                    .invoke(vmRuntime, (Object) new String[]{"L"});
                
                Log.i(TAG, "成功绕过隐藏 API 限制 (meta-reflection)");
                
            } catch (Exception e2) {
                // Both failures are only logged. printPdf goes on, and any later reflective access
                // that the platform refuses raises an exception inside tryFixPrintManager, which
                // handles it there.
                Log.e(TAG, "方法2绕过失败: " + e2.getMessage());
            }
        }
    }
    
    /**
     * 尝试修复 PrintManager 内部的 Context 问题
     * @param printManager PrintManager 实例
     * @param activity Activity 实例
     * @return 修复后的 PrintManager，失败则尝试创建新实例
     */
    private PrintManager tryFixPrintManager(PrintManager printManager, Activity activity) {
        // A null manager passes straight through so printPdf reports the print service as
        // unavailable. It does not try to build a replacement.
        if (printManager == null) {
            return null;
        }
        
        Log.d(TAG, "========== 检查/修复 PrintManager ==========");
        
        try {
            // 尝试获取 PrintManager 内部的 mContext 字段
            Field contextField = null;
            
            try {
                // The field is looked up by the name mContext first. If that name is absent, the
                // first declared field whose type is Context or a subclass is used, in
                // getDeclaredFields order.
                contextField = PrintManager.class.getDeclaredField("mContext");
            } catch (NoSuchFieldException e1) {
                Log.w(TAG, "未找到 mContext 字段，尝试遍历所有字段...");
                
                // 遍历所有字段，查找 Context 类型的字段
                Field[] fields = PrintManager.class.getDeclaredFields();
                for (Field field : fields) {
                    if (Context.class.isAssignableFrom(field.getType())) {
                        contextField = field;
                        Log.d(TAG, "发现 Context 类型字段: " + field.getName());
                        break;
                    }
                }
            }
            
            // With no Context field to patch, the only remaining option is a new manager built
            // around the Activity.
            if (contextField == null) {
                Log.e(TAG, "无法找到 PrintManager 中的 Context 字段");
                return tryCreateNewPrintManager(activity);
            }
            
            contextField.setAccessible(true);
            
            Context currentContext = (Context) contextField.get(printManager);
            Log.d(TAG, "PrintManager 内部 Context 类型: " + 
                  (currentContext != null ? currentContext.getClass().getName() : "null"));
            Log.d(TAG, "PrintManager 内部 Context 是否为 Activity: " + (currentContext instanceof Activity));
            
            // 如果当前 Context 不是 Activity，尝试替换
            if (!(currentContext instanceof Activity)) {
                Log.d(TAG, "尝试将 PrintManager.mContext 修改为 Activity...");
                // Writes the Activity into the manager returned by getSystemService. The value is
                // read back afterwards to confirm the write took effect before the instance is
                // trusted.
                contextField.set(printManager, activity);
                
                Context newContext = (Context) contextField.get(printManager);
                Log.d(TAG, "修改后 Context 类型: " + 
                      (newContext != null ? newContext.getClass().getName() : "null"));
                Log.d(TAG, "修改后是否为 Activity: " + (newContext instanceof Activity));
                
                // The result is either this same patched instance or, when the read-back still
                // shows a non-Activity context, a freshly built one.
                if (newContext instanceof Activity) {
                    Log.i(TAG, "PrintManager 修复成功！");
                    return printManager;
                } else {
                    Log.e(TAG, "PrintManager 修复失败，尝试创建新实例...");
                    return tryCreateNewPrintManager(activity);
                }
            } else {
                // A manager that already holds an Activity is returned unchanged, without any
                // reflective write.
                Log.d(TAG, "PrintManager 内部 Context 已经是 Activity，无需修复");
                return printManager;
            }
            
        } catch (Exception e) {
            // Any reflection failure, such as access being refused or a type mismatch on set, also
            // falls back to building a new instance instead of giving up.
            Log.e(TAG, "修复 PrintManager 时出错: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            e.printStackTrace();
            return tryCreateNewPrintManager(activity);
        }
    }
    
    /**
     * 尝试创建新的 PrintManager 实例（绕过系统服务缓存）
     * @param activity Activity 实例
     * @return 新的 PrintManager 实例，失败则返回 null
     */
    private PrintManager tryCreateNewPrintManager(Activity activity) {
        // Builds a PrintManager through its non-public four-argument constructor (Context,
        // IPrintManager, int, int), passing the Activity as the context. The instance comes from
        // the raw print service binder, not from getSystemService.
        Log.d(TAG, "========== 尝试创建新的 PrintManager 实例 ==========");
        
        try {
            // 获取打印服务 binder
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
            // ServiceManager.getService returns the raw IBinder registered under "print", or null
            // when none is registered, which ends this attempt with null.
            Object printServiceBinder = getServiceMethod.invoke(null, "print");
            
            if (printServiceBinder == null) {
                Log.e(TAG, "无法获取 print service binder");
                return null;
            }
            
            Log.d(TAG, "获取到 print service binder: " + printServiceBinder.getClass().getName());
            
            // 获取 IPrintManager 接口类，并通过其 Stub 将 binder 转换为接口
            Class<?> iPrintManagerClass = Class.forName("android.print.IPrintManager");
            
            // The generated Stub.asInterface wraps the raw binder in an IPrintManager proxy, which
            // is the interface type the constructor expects.
            Method asInterfaceMethod = Class.forName("android.print.IPrintManager$Stub")
                .getDeclaredMethod("asInterface", IBinder.class);
            Object iPrintManager = asInterfaceMethod.invoke(null, printServiceBinder);
            
            Log.d(TAG, "获取到 IPrintManager: " + (iPrintManager != null ? iPrintManager.getClass().getName() : "null"));
            
            // 获取 userId 和 appId
            int userId = android.os.Process.myUserHandle().hashCode();
            // userId is the hashCode of the current UserHandle and appId is the process uid. They
            // are passed in that order as the constructor's two int arguments.
            int appId = android.os.Process.myUid();
            
            Log.d(TAG, "userId: " + userId + ", appId: " + appId);
            
            // 创建新的 PrintManager 实例
            Constructor<?> constructor = PrintManager.class.getDeclaredConstructor(
                Context.class,
                iPrintManagerClass,
                int.class,
                int.class
            );
            constructor.setAccessible(true);
            
            PrintManager newPrintManager = (PrintManager) constructor.newInstance(
                activity,
                iPrintManager,
                userId,
                appId
            );
            
            Log.i(TAG, "成功创建新的 PrintManager 实例！");
            
            // 验证新创建的 PrintManager
            try {
                // Verification only logs what the new instance holds. The manager is returned
                // whether or not this check succeeds.
                Field contextField = PrintManager.class.getDeclaredField("mContext");
                contextField.setAccessible(true);
                Context verifyContext = (Context) contextField.get(newPrintManager);
                Log.d(TAG, "新 PrintManager 内部 Context: " + 
                      (verifyContext != null ? verifyContext.getClass().getName() : "null"));
                Log.d(TAG, "新 PrintManager Context 是否为 Activity: " + (verifyContext instanceof Activity));
            } catch (Exception e) {
                Log.w(TAG, "验证新 PrintManager 时出错: " + e.getMessage());
            }
            
            return newPrintManager;
            
        } catch (Exception e) {
            Log.e(TAG, "创建新 PrintManager 失败: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            e.printStackTrace();
            // Any failure, such as a missing class, constructor or method, returns null, which
            // printPdf reports as the print service being unavailable.
            return null;
        }
    }

    /**
     * 获取PDF文件
     * @param context 上下文
     * @param options 选项
     * @return PDF文件对象
     */
    private File getPdfFile(Context context, JSONObject options) {
        // filePath wins over base64Data: when both are given, the base64 text is ignored. The
        // method returns null when neither is given or when decoding or writing throws.
        try {
            // 尝试从文件路径获取
            String filePath = options.getString("filePath");
            if (filePath != null && !filePath.isEmpty()) {
                consoleInfo("使用文件路径获取PDF: " + filePath);
                // The File is only wrapped here, not opened. A missing or unreadable path is
                // detected by the exists check in printPdf or fails later in onWrite.
                return new File(filePath);
            }

            // 尝试从Base64数据获取
            String base64Data = options.getString("base64Data");
            if (base64Data != null && !base64Data.isEmpty()) {
                consoleInfo("使用Base64数据获取PDF，数据长度: " + base64Data.length() + " 字符");
                // 解码Base64数据
                byte[] pdfData = Base64.decode(base64Data, Base64.DEFAULT);
                consoleInfo("Base64解码成功，PDF数据大小: " + pdfData.length + " bytes");
                
                // 创建临时文件
                File tempFile = new File(context.getCacheDir(), "temp_print_" + System.currentTimeMillis() + ".pdf");
                // Each call writes a new file named by the current millisecond. The adapter
                // deletes it when printing finishes.
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    // try-with-resources closes the stream even if the write throws. The exception
                    // then reaches the outer catch and the method returns null.
                    fos.write(pdfData);
                }
                
                // The temp file lives in the app cache directory and is later deleted by
                // PdfDocumentAdapter.onFinish, since printPdf marks it as temporary.
                consoleInfo("临时PDF文件创建成功: " + tempFile.getAbsolutePath());
                return tempFile;
            }

            consoleWarn("未提供 filePath 或 base64Data 参数");
            return null;
        } catch (Exception e) {
            consoleError("获取PDF文件失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 创建打印属性
     * @param options 打印选项
     * @return PrintAttributes对象
     */
    private PrintAttributes createPrintAttributes(JSONObject options) {
        // Builds only the initial attributes passed to print(). The user can still change them in
        // the system print dialog.
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        
        // 设置颜色模式
        String colorMode = options.getString("colorMode");
        // Only the text MONOCHROME in any letter case selects monochrome. A null, missing or other
        // value such as "mono" gives color, because equalsIgnoreCase(null) is false.
        if ("MONOCHROME".equalsIgnoreCase(colorMode)) {
            builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        } else {
            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        }

        // 设置纸张方向和大小
        String orientation = options.getString("orientation");
        // Paper size is always ISO A4, and orientation only picks between portrait and
        // A4.asLandscape(). Any value other than LANDSCAPE, including null, means portrait.
        if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape());
        } else {
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        }

        // 设置边距
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        // Margins are set to zero minimums, so the printer's own limits decide the real margins.
        return builder.build();
    }

    /**
     * PDF文档适配器
     */
    private static class PdfDocumentAdapter extends PrintDocumentAdapter {
        /**
         * Static nested, so the adapter holds no reference to the module. Its file, title and temp
         * flag are fixed at construction for the whole print session.
         */
        private File pdfFile;
        private String jobName;
        // true for the temporary file written from base64Data
        private boolean isTempFile;

        /**
         * isTempFile must be true only for files this module created, because onFinish deletes the
         * file when it is set.
         */
        public PdfDocumentAdapter(File pdfFile, String jobName, boolean isTempFile) {
            this.pdfFile = pdfFile;
            this.jobName = jobName;
            this.isTempFile = isTempFile;
        }

        /**
         * The print framework calls this when it is done with the adapter. The boolean result of
         * delete() is ignored, so a failed delete leaves the cache file in place.
         */
        @Override
        public void onFinish() {
            if (isTempFile) {
                pdfFile.delete();
            }
        }

        /**
         * Layout ignores the new attributes because the PDF is sent as-is. A cancelled signal is
         * answered with onLayoutCancelled before any work.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // The page count is left unknown because the file is not parsed. The framework learns
            // the pages from the written PDF.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();

            // Reporting the content as changed on every layout makes the framework ask for onWrite
            // again after each layout pass.
            callback.onLayoutFinished(info, true);
        }

        /**
         * The requested page ranges are ignored. The whole file is copied and ALL_PAGES is
         * reported back, so page selection is left to the print system.
         */
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            InputStream input = null;
            FileOutputStream output = null;

            try {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }

                input = new FileInputStream(pdfFile);
                output = new FileOutputStream(destination.getFileDescriptor());

                // Copies in 8192-byte chunks and checks cancellation before each write. For
                // example, a 20,000-byte file takes reads of 8192, 8192 and 3616 bytes, with three
                // checks before the -1 end marker.
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = input.read(buffer)) != -1) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    output.write(buffer, 0, bytesRead);
                }

                // Reported only after the loop ends normally. A cancel inside the loop returns
                // early and never reaches this call.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                // The exception message goes to the framework as the failure reason, and it may be
                // null.
                callback.onWriteFailed(e.getMessage());
                e.printStackTrace();
            } finally {
                // The finally block runs on every path, including the early cancellation returns,
                // so both streams are closed after a cancel as well.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 返回结果给UniApp
     * @param callback 回调函数
     * @param code 状态码
     * @param message 消息
     * @param data 数据
     */
    private void invokeResult(UniJSCallback callback, int code, String message, JSONObject data) {
        // Builds the standard reply {code, message} and adds data only when it is not null. With a
        // null callback, nothing is sent and no error is raised.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message);
            if (data != null) {
                result.put("data", data);
            }
            callback.invoke(result);
        }
    }

    /**
     * 返回结果给UniApp (兼容旧方法)
     * @param callback 回调函数
     * @param errMsg 错误信息
     */
    private void invokeCallback(UniJSCallback callback, String errMsg) {
        // Older reply shape: {errMsg: text} when a message is given, otherwise an empty object. A
        // null callback is ignored.
        if (callback != null) {
            if (errMsg != null) {
                JSONObject result = new JSONObject();
                result.put("errMsg", errMsg);
                callback.invoke(result);
            } else {
                callback.invoke(new JSONObject());
            }
        }
    }

    /**
     * 向控制台输出日志
     * @param level 日志级别 (info, warn, error)
     * @param message 日志消息
     */
    private void consoleLog(String level, String message) {
        // Sends log lines to JavaScript as the PrintModuleLog global event, with a level, a
        // prefixed message and a timestamp in milliseconds. Any exception is caught here so
        // logging cannot break the print flow.
        try {
            JSONObject logData = new JSONObject();
            logData.put("level", level);
            logData.put("message", "[PrintModule] " + message);
            logData.put("timestamp", System.currentTimeMillis());
            
            // 通过全局事件发送日志
            mUniSDKInstance.fireGlobalEventCallback("PrintModuleLog", logData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 输出错误日志
     */
    private void consoleError(String message) {
        // Error-level wrapper used for every failure reported during printing.
        consoleLog("error", message);
    }

    /**
     * 输出警告日志
     */
    private void consoleWarn(String message) {
        // Warning-level wrapper, used when neither filePath nor base64Data is supplied.
        consoleLog("warn", message);
    }

    /**
     * 输出信息日志
     */
    private void consoleInfo(String message) {
        // Info-level wrapper used for normal progress messages.
        consoleLog("info", message);
    }
}
