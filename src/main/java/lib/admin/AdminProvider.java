package lib.admin;

/**
 * Интерфейс провайдера помощника управления доступом к устройству
 * 
 * @see lib.admin.AdminHelper
 * 
 */
public interface AdminProvider
{
    /**
     * Возвращает помощника управления доступом к устройству
     * 
     * @return помощник управления доступом к устройству
     */
    AdminHelper getHelper();
}
