package unnamed;

public class SimpleException extends AppException
{
}
